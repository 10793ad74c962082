/*
 * Small helpers that pull numbers out of text and round floats to a given number of decimal
 * places.
 */
package tv.sybedor.mediaapp_launcher;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    public static List<String> extractNumbers(String str) {
        if (TextUtils.isEmpty(str)) return new ArrayList<>();
        // Matches an optional minus sign, then digits, then an optional fraction. For example,
        // "v1.2.3-4" gives "1.2", "3" and "-4". Null or empty input gives an empty list.
        Pattern numberPattern = Pattern.compile("-?\\d+(\\.\\d+)?");
        Matcher matcher = numberPattern.matcher(str);
        List<String> allMatches = new ArrayList<>();
        while (matcher.find()) {
            allMatches.add(matcher.group());
        }
        return allMatches;
    }

    public static float round(float value, int digits) {
        // Example: round(3.14159f, 2) scales to 314.159, which rounds to 314, and dividing by 100
        // gives 3.14.
        double multiplier = Math.pow(10, digits);
        return (float)(Math.round(value * multiplier) / multiplier);
    }
}

/*
 * Turns a JSON array of device entries into a list of ADBCheckItem values, dropping anything
 * malformed instead of failing. The byte overload decodes with the platform default charset and
 * passes the text to the String overload. That overload parses the array and runs parseItem on
 * each element. An element that throws is skipped, so the result holds only the entries that
 * parsed, in their original order. On bad or empty input it is an empty list, not null.
 */
package tv.sybedor.mediaapp_launcher.adb_checker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADBCheckFileParser {

    private static final String JSON_ETH_MAC_FILTER_FILE = "eth_mac_filter_file";
    private static final String JSON_WIFI_MAC_FILTER_FILE = "wifi_mac_filter_file";
    private static final String JSON_FIRMWARE_VERSIONS = "firmware_versions";
    private static final String JSON_MODEL = "model";

    public static List<ADBCheckItem> createFromJson(byte[] rawData) {
        return createFromJson(new String(rawData));
    }

    public static List<ADBCheckItem> createFromJson(String content) {
        List<ADBCheckItem> out = new ArrayList<>();
        JSONArray array = null;
        try {
            array = new JSONArray(content);
        } catch (JSONException | NullPointerException ignore) { }
        if (array == null || array.length() == 0) {
            return out;
        }
        for (int i = 0; i < array.length(); ++i) {
            ADBCheckItem item = null;
            try {
                item = parseItem(array.getJSONObject(i));
            } catch (JSONException | NullPointerException ignore) { }
            if (item != null) {
                out.add(item);
            }
        }
        return out;
    }

    private static ADBCheckItem parseItem(JSONObject obj) throws JSONException, NullPointerException {
        if (obj == null) {
            return null;
        }
        // model is required: getString throws when the key is missing, and createFromJson then
        // drops the whole entry. Both filter file keys default to empty strings.
        String model = obj.getString(JSON_MODEL);
        String ethMacFilterFile = obj.has(JSON_ETH_MAC_FILTER_FILE) ? obj.getString(JSON_ETH_MAC_FILTER_FILE) : "";
        String wifiMacFilterFile = obj.has(JSON_WIFI_MAC_FILTER_FILE) ? obj.getString(JSON_WIFI_MAC_FILTER_FILE) : "";
        // Stays null when the key is absent, which ADBCheckerInspector treats as matching any
        // firmware. A non-integer element makes getInt throw, which discards the entry.
        int[] versions = null;
        if (obj.has(JSON_FIRMWARE_VERSIONS)) {
            JSONArray array = obj.getJSONArray(JSON_FIRMWARE_VERSIONS);
            versions = new int[array.length()];
            for (int i = 0; i < array.length(); ++i) {
                versions[i] = array.getInt(i);
            }
        }
        return new ADBCheckItem.Builder()
                .model(model)
                .firmwareVersions(versions)
                .ethMacFilterFile(ethMacFilterFile)
                .wifiMacFilterFile(wifiMacFilterFile)
                .build();
    }
}

/*
 * Looks up a string resource by name and type in the activity's own package, returning "" for a
 * null activity or an unknown name (identifier 0).
 */
package tv.sybedor.mediaapp_launcher.common;

import android.app.Activity;

public class ResourceHelper {
    public static String getStringResourceByName(Activity activity, String resName, String defType) {
        if (activity == null) {
            return "";
        }

        String packageName = activity.getPackageName();
        int resId = activity.getResources().getIdentifier(resName, defType, packageName);
        String res = resId == 0 ? "" : activity.getString(resId);
        return res;
    }
}

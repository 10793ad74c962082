/*
 * Reads an Android system property by reflection on the hidden android.os.SystemProperties class,
 * and falls back to the given default whenever the lookup fails or yields null.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic;

public class SystemProperties {
    public static String read(String key, String defaultValue) {
        String result;
        try {
            result = (String) Class.forName("android.os.SystemProperties")
                    .getDeclaredMethod("get", new Class[] {String.class, String.class})
                    .invoke(null, new Object[] {key, defaultValue});
        } catch (Exception e) {
            result = defaultValue;
        }
        return result != null ? result : defaultValue;
    }
}

/*
 * Keeps one process-wide package name with a fixed default, read and replaced under the class
 * lock.
 */
package tv.sybedor.mediaapp_launcher;

public class MediaAppPackage {

    private static String PACKAGE = "tv.n3_stb";

    public static synchronized void SetPackageName(String packageName) {
        PACKAGE = packageName;
    }

    public static synchronized String GetPackageName() {
        return PACKAGE;
    }
}

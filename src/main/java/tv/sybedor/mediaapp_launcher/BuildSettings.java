/*
 * Fixed build switches: build picks one of three build kinds, here distribution, and configuration
 * picks release or debug.
 */
package tv.sybedor.mediaapp_launcher;

public class BuildSettings {
    public static final int BUILD_RC = 1;
    public static final int BUILD_DISTR = 2;
    public static final int BUILD_DEV = 3;

    public static final int CONFIGURATION_RELEASE = 1;
    public static final int CONFIGURATION_DEBUG = 2;

    /**
     * Static final primitives are inlined where they are read, so changing one needs those classes
     * recompiled.
     */
    public static final int build = BUILD_DISTR;

    public static final String YANDEX_APP_METRICA_KEY = "YOUR_APP_METRICA_KEY";

    public static final int configuration = CONFIGURATION_RELEASE;

    public static final String buildFile = "N3Launcher-manifest_21219.apk";
}

/*
 * Holds compile-time constants naming the update servers, remote version files and local target
 * file names for the launcher, the settings app, the media app and firmware, plus one helper that
 * joins the firmware server with a firmware name.
 */
package tv.sybedor.mediaapp_launcher;

import android.text.TextUtils;

public class MediaAppUpdateSettings {
    public static final boolean HAS_SERVER = true;
    public static final boolean HAS_FIRMWARE_UPDATES = true;
    public static final String LAUNCHER_KEY = "default";
    public static final String BUILD_TYPE = "DISTR";

    public static final String CONFIG_SERVER = "";
    public static final String FRONTEND_SERVER = "";
    public static final String LAUNCHER_UPDATE_SERVER = "http://launcher-updates.example/launcher";
    public static final String LAUNCHER_APK_TARGET_FILE = "N3Launcher.apk";
    /**
     * Each remote path here begins with a slash, and each server constant has no trailing one, so
     * appending a path to its server yields exactly one separator.
     */
    public static final String LAUNCHER_VERSION_CODE_URL = "/N3Launcher.apk.version";
    public static final String LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL = "/N3Launcher_min_supported_version_code.txt";
    public static final String LAUNCHER_VERSION_CODE_TARGET_FILE = "N3Launcher.apk.version";

    public static final String BACKGROUNDS_URL = "http://launcher-updates.example/launcher/backgrounds";

    public static final String SETTINGS_UPDATE_SERVER = "http://launcher-updates.example/launcher/AppSettings";
    public static final String SETTINGS_APK_TARGET_FILE = "N3Settings.apk";
    public static final String SETTINGS_VERSION_CODE_URL = "/N3Settings.apk.version";
    public static final String SETTINGS_MIN_SUPPORTED_VERSION_CODE_URL = "/N3Settings_min_supported_version_code.txt";
    public static final String SETTINGS_VERSION_CODE_TARGET_FILE = "N3Settings.apk.version";

    public static final String MEDIAAPP_UPDATE_SERVER = "http://app-updates.example/stb-app";
    public static final String MEDIAAPP_APK_TARGET_FILE = "N3_stb.apk";
    public static final String MEDIAAPP_VERSION_CODE_URL = "/N3_stb.apk.version";
    public static final String MEDIAAPP_MIN_SUPPORTED_VERSION_CODE_URL = "/N3_stb_min_supported_version_code.txt";
    public static final String MEDIAAPP_VERSION_CODE_TARGET_FILE = "N3_std.apk.version";

    public static final String FIRMWARE_UPDATE_SERVER = "http://fw-updates.example/firmware";

    /**
     * Holds a file name, not key bytes; the .der extension marks the binary DER encoding.
     */
    public static final String SIGNATURE_PUBLIC_KEY = "n3_public.der";
    public static final String TIME_SERVER = "http://app-updates.example";

    public static String getFirmwareServer(String firmwareName) {
        if (TextUtils.isEmpty(firmwareName) || TextUtils.isEmpty(FIRMWARE_UPDATE_SERVER)) {
            return FIRMWARE_UPDATE_SERVER;
        }
        return FIRMWARE_UPDATE_SERVER + '/' + firmwareName;
    }
}

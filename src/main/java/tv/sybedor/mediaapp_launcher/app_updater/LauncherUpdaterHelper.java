/*
 * Builds an Updater set up for this launcher. It is given a name, the package to update, and
 * server paths for the minimum supported version code, the APK and its version code, plus local
 * target file names. prepare() runs only after all of these settings are in place. The installed
 * version code is set only after prepare() returns.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class LauncherUpdaterHelper {

    private static final String UPDATER_NAME = "LAUNCHER_UPDATER";
    private static final String UPDATE_SERVER = "http://launcher-updates.example/launcher";

    private static final String LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL = "/N3Launcher_min_supported_version_code.txt";

    private static final String APK_URL = "/%APK_FILE%";
    private static final String APK_TARGET_FILE = "N3Launcher.apk";

    private static final String VERSION_CODE_URL = "/N3Launcher.apk.version";
    private static final String VERSION_CODE_TARGET_FILE = "N3Launcher.apk.version";

    public static Updater create(final Context context) {

        final Updater updater = new Updater(context);
        updater.setName(UPDATER_NAME);
        updater.setUpdatedPackage("tv.dorlanex");
        updater.setCheckMinSupportedVersionCode(true);
        updater.setMinSupportedVersionCodeUrl(UPDATE_SERVER + LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL);

        updater.setApkUrl(UPDATE_SERVER + APK_URL);
        updater.setApkTargetFile(APK_TARGET_FILE);

        updater.setVersionCodeUrl(UPDATE_SERVER + VERSION_CODE_URL);
        updater.setVersionCodeTargetFile(VERSION_CODE_TARGET_FILE);

        updater.prepare();
        // The installed version is looked up under this app's own package name. When the lookup
        // returns null, setInstalledVersionCode is never called.
        InstalledApplication app = InstalledApplicationsList.app(context, context.getPackageName());
        if (app != null) {
            updater.setInstalledVersionCode(app.versionCode());
        }

        return updater;
    }
}

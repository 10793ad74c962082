/*
 * Builds an Updater for the media app, whose package name comes from MediaAppPackage. It follows
 * the same order as the launcher helper: set the name, the package, the three server paths and the
 * local target names, then call prepare(), then set the installed version code if that package is
 * found. getUpdaterName returns the same constant that is passed to setName.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;

import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class MediaAppUpdaterHelper {

    private static final String UPDATER_NAME = "MEDIAAPP UPDATER";
    private static final String UPDATE_SERVER = "http://app-updates.example/stb-app";

    private static final String MIN_SUPPORTED_VERSION_CODE_URL = "/N3_stb_min_supported_version_code.txt";

    private static final String APK_URL = "/%APK_FILE%";
    private static final String APK_TARGET_FILE = "N3_stb.apk";

    private static final String VERSION_CODE_URL = "/N3_stb.apk.version";
    private static final String VERSION_CODE_TARGET_FILE = "N3_std.apk.version";

    public static Updater create(final Context context) {

        final Updater updater = new Updater(context);
        updater.setName(UPDATER_NAME);
        updater.setUpdatedPackage(MediaAppPackage.GetPackageName());
        updater.setCheckMinSupportedVersionCode(true);
        updater.setMinSupportedVersionCodeUrl(UPDATE_SERVER + MIN_SUPPORTED_VERSION_CODE_URL);

        updater.setApkUrl(UPDATE_SERVER + APK_URL);
        updater.setApkTargetFile(APK_TARGET_FILE);

        updater.setVersionCodeUrl(UPDATE_SERVER + VERSION_CODE_URL);
        updater.setVersionCodeTargetFile(VERSION_CODE_TARGET_FILE);

        updater.prepare();
        // The version is looked up by the media app's package, not by this launcher's own package.
        // When that app is absent, the null result skips setInstalledVersionCode.
        InstalledApplication app = InstalledApplicationsList.app(context, MediaAppPackage.GetPackageName());
        if (app != null) {
            updater.setInstalledVersionCode(app.versionCode());
        }

        return updater;
    }

    public static String getUpdaterName() {
        return UPDATER_NAME;
    }

}

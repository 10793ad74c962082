/*
 * Builds a configured Updater for the package tv.n3.stb_settings. It points the Updater at one
 * remote server for the APK, its version code and a minimum supported version code, then records
 * the version code installed on the device. The single static factory sets all names, URLs and
 * target files before calling prepare. Only after that does it look up the installed app.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class SettingsUpdaterHelper {
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//  constants
	////////////////////////////////////////////////////////////////////////////////////////////////////
		private static final String UPDATER_NAME = "SETTINGS_UPDATER";
		private static final String UPDATE_SERVER = "http://apps.example/launcher/AppSettings";
		/**
		 * The %APK_FILE% token is passed on as written, because this class does no substitution on
		 * it.
		 */
		private static final String APK_URL = "/%APK_FILE%";
		private static final String APK_TARGET_FILE = "N3Settings.apk";
		private static final String VERSION_CODE_URL = "/N3Settings.apk.version";
		private static final String VERSION_CODE_TARGET_FILE = "N3Settings.apk.version";
		private static final String MIN_SUPPORTED_VERSION_CODE_URL = "/N3Settings_min_supported_version_code.txt";

	////////////////////////////////////////////////////////////////////////////////////////////////////
	//  Public interface
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public static Updater create( Context context ) {
		Updater updater = new Updater( context );
		updater.setName( UPDATER_NAME );
		updater.setUpdatedPackage( "tv.n3.stb_settings" );
		updater.setCheckMinSupportedVersionCode( true );
			// Each URL is plain concatenation, so every path constant starts with "/" to join onto
			// UPDATE_SERVER, giving for example
			// ".../AppSettings/N3Settings_min_supported_version_code.txt".
			updater.setMinSupportedVersionCodeUrl( UPDATE_SERVER + MIN_SUPPORTED_VERSION_CODE_URL );

		updater.setApkUrl( UPDATE_SERVER + APK_URL );
			updater.setApkTargetFile( APK_TARGET_FILE );

		updater.setVersionCodeUrl( UPDATE_SERVER + VERSION_CODE_URL );
			updater.setVersionCodeTargetFile( VERSION_CODE_TARGET_FILE );

		// prepare runs after every URL and target file is set, and before the installed version is
		// known.
		updater.prepare();
		InstalledApplication installedAppInfo = InstalledApplicationsList.app(
			context, "tv.n3.stb_settings" );
		// When the package is not installed the lookup yields null, and no installed version code
		// is set.
		if( installedAppInfo != null )
			updater.setInstalledVersionCode( installedAppInfo.versionCode() );
		return updater;
	}
}

/*
 * Installs an APK from the public downloads directory, uninstalls one package, and checks whether
 * a named process is in the foreground. Install first loosens the file's permissions with chmod
 * and then passes the file to AppInstaller with two fallbacks. One is a Handler that reacts to
 * install result messages; the other is a Runnable. Both retry with the package installer and
 * delete the downloaded file if that attempt returns false.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.InstallServiceContract;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.applications.AppFilterController;

public class PackageManagerHelper  {
	public static void Install( MainActivity activity, String filename ) {
		if( TextUtils.isEmpty( filename ) )
			return; // nothing to do here

		// The path is the external storage root, then the standard downloads folder, then the
		// given file name; a missing file ends the install silently.
		File downloadedApk = new File( Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + filename );
		if( !downloadedApk.exists() )
			return; // nothing to do here

		PackageManagerHelper.grantPermission( downloadedApk );
		AppInstaller.installApp( activity, downloadedApk, PackageManagerHelper.getInstallAppResultHandler( activity, downloadedApk ),
				PackageManagerHelper.getDefaultInstallMethodCallback( activity, downloadedApk ) );
	}

	public static void Uninstall( MainActivity activity, String packageName ) {
		if( TextUtils.isEmpty( packageName ) )
			return; // nothing to do here

		// uninstallApps takes a list, so the single name is wrapped in a one-element list.
		List<String> packagesForDelete = new ArrayList<>();
		packagesForDelete.add( packageName );
		AppFilterController.uninstallApps( activity, packagesForDelete );
	}

	public static boolean IsAppOnForeground( final MainActivity activity, String appPackageName ) {
		if( TextUtils.isEmpty( appPackageName ) )
			return false; // nothing to do here

		final ActivityManager activityManager = (ActivityManager) activity.getSystemService( Context.ACTIVITY_SERVICE );
		if( activityManager == null )
			return false;
		try {
			List< ActivityManager.RunningAppProcessInfo > appProcesses = activityManager.getRunningAppProcesses();
			if( appProcesses == null )
				return false;
			for( ActivityManager.RunningAppProcessInfo appProcess : appProcesses ) {
				if( appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) {
					// Matches on process name, so only a process named exactly like the given
					// string counts.
					if( appProcess.processName.equals( appPackageName ) ) {
						return true; // yes, this app is on the foreground
					}
				}
			}
		} catch( Exception e ) {
			// Any failure while querying processes ends in the false result below.
			e.printStackTrace();
		}
		return false;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  private helpers
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void grantPermission( File targetApkFile ) {
		if( targetApkFile == null )
			return;	// nothing to do here

		try {
			// waitFor blocks until chmod exits, so the mode change is done before installation
			// starts; errors are only printed.
			Runtime.getRuntime().exec( "chmod 777 " + targetApkFile ).waitFor();
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	private static Handler getInstallAppResultHandler( final MainActivity activity, final File downloadedApk ) {
		return new Handler( msg -> {
			// A null message counts as a failure: the APK is deleted and the message is not
			// consumed.
			if( msg == null ) {
				AppConfiguration.DeleteDownloadedFile( downloadedApk );
				return false;
			}
			// On success the message is consumed and the APK is kept.
			if( msg.what == InstallServiceContract.INSTALLATION_COMPLETED )
				return true;
			// falls back to the package installer, deleting the apk if that fails too
			if( msg.what == InstallServiceContract.INSTALLATION_FAILED && !AppInstaller.installWithPackageInstaller( activity, downloadedApk ) )
				AppConfiguration.DeleteDownloadedFile( downloadedApk );
			// Any other message code is ignored and left unconsumed.
			return false;
		} );
	}

	private static Runnable getDefaultInstallMethodCallback( final MainActivity activity, final File downloadedApk ) {
		return () -> {
			// The APK is deleted only when the package installer also reports failure.
			if( !AppInstaller.installWithPackageInstaller( activity, downloadedApk ) )
				AppConfiguration.DeleteDownloadedFile( downloadedApk );
		};
	}
}

/*
 * Installs a downloaded apk in the way the device model calls for. For pm-based models it builds a
 * pm install command line, runs it on a new thread and posts the outcome code to the handler as an
 * empty message. For the package-installer method it passes control back through the caller's
 * callback, which can use installWithPackageInstaller to open the system installer.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.InstallServiceContract;
import tv.sybedor.mediaapp_launcher.KnownDevices;

public class AppInstaller {
    private static final String TAG = AppInstaller.class.getSimpleName();

    /**
     * Installs the apk with the method of the device model: pm install (with the system key or through su)
     * off the main thread, reporting INSTALLATION_COMPLETED or INSTALLATION_FAILED to the handler,
     * else the package installer through the callback.
     */
    public static void installApp(Context context, File apkFile, Handler resultHandler, Runnable defaultInstallMethodCallback) {
        KnownDevices.AppInstallMethod method = KnownDevices.getAppInstallMethod();
        Log.d(TAG, "install " + apkFile + " with " + method);
        // The callback runs on the caller's thread, and no message goes to the handler in this
        // case.
        if (method == KnownDevices.AppInstallMethod.PACKAGE_INSTALLER) {
            defaultInstallMethodCallback.run();
            return;
        }

        // From Android N the -i option names this app as the installer, e.g. "pm install -r -i
        // <own package> /path/app.apk"; -r replaces an existing install.
        String command = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? "pm install -r -i " + context.getPackageName() + " " + apkFile.getAbsolutePath()
                : "pm install -r " + apkFile.getAbsolutePath();
        // With su the whole command is one argument after -c, so the shell parses it; otherwise it
        // is split on spaces into exec arguments.
        String[] commandLine = method == KnownDevices.AppInstallMethod.PM_INSTALL_WITH_SU
                ? new String[] {"su", "-c", command}
                : command.split(" ");

        new Thread(() -> {
            // Starts as failed, so both an exception and a nonzero exit code report
            // INSTALLATION_FAILED; only exit code 0 reports completion.
            int resultCode = InstallServiceContract.INSTALLATION_FAILED;
            try {
                Process process = Runtime.getRuntime().exec(commandLine);
                if (process.waitFor() == 0) {
                    resultCode = InstallServiceContract.INSTALLATION_COMPLETED;
                }
            } catch (Exception e) {
                Log.e(TAG, "pm install error: " + e);
            }
            resultHandler.sendEmptyMessage(resultCode);
        }).start();
    }

    /** Starts the system package installer for the apk; false when it could not. */
    public static boolean installWithPackageInstaller(Context context, File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            FileUtilities.setFileUri(context, intent, apkFile);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "package installer error: " + e);
            return false;
        }
    }
}

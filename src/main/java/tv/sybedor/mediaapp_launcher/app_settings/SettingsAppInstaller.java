/*
 * Installs the settings application when the updater holds a newer version than the installed one.
 * update runs a chain of guards (a context, Android 5.0 or later, matching application config and
 * device, an updater with both a minimum supported and a current version, and an installed version
 * that is absent or lower). It then clears the launch flag and passes the package file to
 * AppInstaller with a result handler and a fallback runnable. An INSTALLATION_FAILED message, or
 * that runnable, hands the same file to the system package installer.
 */
package tv.sybedor.mediaapp_launcher.app_settings;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.io.File;

import tv.sybedor.mediaapp_launcher.ApplicationConfig;
import tv.sybedor.mediaapp_launcher.InstallServiceContract;
import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.app_updater.AppInstaller;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class SettingsAppInstaller {
    Context m_context;
    /**
     * Starts true; update sets it false once it starts an install, and callers read it through
     * getIsNeedLaunchSettingsApp.
     */
    boolean m_isNeedLaunchSettingsApp = true;

    public SettingsAppInstaller(Context context) {
        m_context = context;
    }

    public void update() {
        if (m_context == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (!isSmotreshkaBox()) {
            return;
        }

        Updater updater = ((LauncherApp) m_context.getApplicationContext()).getSettingsUpdater();

        if (!updater.hasMinSupportedVersionCode()) {
            return;
        }

        if (!updater.hasCurrentVersion()) {
            return;
        }

        InstalledApplication settingsApp =
                InstalledApplicationsList.app(m_context, "tv.n3.stb_settings");

        // A missing app always proceeds; for example, installed version 5 against current 6
        // proceeds, while 6 against 6 returns.
        if (settingsApp != null && settingsApp.versionCode() >= updater.currentVersionCode()) {
            return;
        }

        File pathToApkFile = updater.getPathToApkTargetFile();

        Handler resultHandler = getInstallAppResultHandler(pathToApkFile);
        Runnable runnable = getDefaultInstallMethodCallback(pathToApkFile);

        // Cleared before the install call, so the flag is already false while installation runs.
        setIsNeedLaunchSettingsApp(false);

        AppInstaller.installApp(m_context, pathToApkFile, resultHandler, runnable);
    }

    public boolean getIsNeedLaunchSettingsApp() {
        return m_isNeedLaunchSettingsApp;
    }

    public void setIsNeedLaunchSettingsApp(boolean value) {
        m_isNeedLaunchSettingsApp = value;
    }

    private String getTag(){
        return this.getClass().getName();
    }

    private Handler getInstallAppResultHandler(File installFile) {

        // Handler(Callback) binds to the calling thread's Looper. The callback reports a message
        // as handled only for INSTALLATION_COMPLETED; null messages and other codes return false.
        return new Handler(msg -> {
            if (msg == null) {
                return false;
            }

            ScreenLog.message(getTag(), "msg: " + msg.what);
            if (msg.what == InstallServiceContract.INSTALLATION_COMPLETED) {
                return true;
            }

            if (msg.what == InstallServiceContract.INSTALLATION_FAILED) {
                AppInstaller.installWithPackageInstaller(m_context, installFile);
            }

            return false;
        });
    }

    private Runnable getDefaultInstallMethodCallback(File installFile) {
        return () -> AppInstaller.installWithPackageInstaller(m_context, installFile);
    }

    private boolean isSmotreshkaBox() {
        // Any other application config returns false without consulting the device.
        if (ApplicationConfig.app == ApplicationConfig.APPLICATION_SMOTRESHKA) {
            return KnownDevices.isSmotreshkaBox();
        }

        return false;
    }
}

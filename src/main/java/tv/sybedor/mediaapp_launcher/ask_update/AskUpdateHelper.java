/*
 * Decides whether the user should be asked to update each of four components: the media app, the
 * launcher, the firmware and Google services. Each check first applies its component's own
 * readiness conditions, then a shared throttle. The throttle reads a per-component timestamp from
 * SharedPreferences and allows the prompt only once the interval since that time has passed.
 * Callers are expected to call the matching save method after asking, so the next prompt for that
 * component waits a full interval.
 */
package tv.sybedor.mediaapp_launcher.ask_update;

import android.content.SharedPreferences;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdater;

public class AskUpdateHelper {

    public final static long ASK_UPDATE_INTERVAL_MS_DEBUG = 20000; //once in 20 sec
    public final static long ASK_UPDATE_INTERVAL_MS_RELEASE = 1000 * 60 * 60 * 8; // once in 8 hours

    private final SharedPreferences preferences;
    private final LauncherApp launcherApp;
    private final Updater mediaappUpdater;
    private final Updater launcherUpdater;
    private final FirmwareUpdater firmwareUpdater;
    private final GSUpdater googleServicesUpdater;
    private final long updateInterval;

    private static final String MEDIAAPP_LAST_TIME_UPDATING = "mediaapp_last_time_updating";
    private static final String LAUNCHER_LAST_TIME_UPDATING = "launcher_last_time_updating";
    private static final String FIRMWARE_LAST_TIME_UPDATING = "firmware_last_time_updating";
    private static final String GOOGLE_SERVICES_LAST_TIME_UPDATING = "google_services_last_time_updating";


    /**
     * All collaborators come from the application object; the interval is always the release
     * value, so the debug constant is not used here.
     */
    public AskUpdateHelper(LauncherApp app) {
        this.launcherApp = app;
        this.preferences = app.getPreferences();
        this.mediaappUpdater = app.getMediaappUpdater();
        this.launcherUpdater = app.getLauncherUpdater();
        this.firmwareUpdater = app.getFirmwareUpdater();
        this.googleServicesUpdater = app.getGoogleServiceUpdater();
        this.updateInterval = ASK_UPDATE_INTERVAL_MS_RELEASE;

    }

    /**
     * Returns true only when the updater knows a minimum and a current version, the media app is
     * installed, its version is older than the current one, and the throttle allows asking.
     */
    public boolean needUpdateMediaapp() {
        if(LauncherApp.isSmotreshka() && !DefaultAppUpdater.IsNativePackageDefaultApp())
            return false;
        if(!mediaappUpdater.hasMinSupportedVersionCode())
            return false;
        if(!mediaappUpdater.hasCurrentVersion()) {
            return false;
        }
        InstalledApplication mediaapp = InstalledApplicationsList.mediaapp(launcherApp);
        if(mediaapp == null) return false;
        // For example, installed 120 and current 125 reaches the time check, while installed 125
        // or higher returns false.
        if (mediaapp.versionCode() >= mediaappUpdater.currentVersionCode()) return false;
        return isItTimeToAskUpdate(MEDIAAPP_LAST_TIME_UPDATING, updateInterval);
    }

    public boolean needUpdateLauncher() {
        if(!launcherUpdater.hasMinSupportedVersionCode())
            return false;
        if(!launcherUpdater.hasCurrentVersion()) {
            return false;
        }
        return isItTimeToAskUpdate(LAUNCHER_LAST_TIME_UPDATING, updateInterval);
    }

    public boolean needUpdateFirmware() {
        if(!firmwareUpdater.isReadyToUpdate() || !firmwareUpdater.hasUserDialog())
            return false;
        return isItTimeToAskUpdate(FIRMWARE_LAST_TIME_UPDATING, updateInterval);
    }

    /**
     * Unlike the other checks, no readiness condition gates this one, so the answer depends only
     * on the throttle.
     */
    public boolean needUpdateGoogleServices() {

        googleServicesUpdater.getLastUpdateInfo();

        return isItTimeToAskUpdate(GOOGLE_SERVICES_LAST_TIME_UPDATING, updateInterval);
    }

    public void saveMediaappUpdateTime() {
        setUpdateTime(MEDIAAPP_LAST_TIME_UPDATING, System.currentTimeMillis());
    }

    public void saveLauncherUpdateTime() {
        setUpdateTime(LAUNCHER_LAST_TIME_UPDATING, System.currentTimeMillis());
    }

    public void saveFirmwareUpdateTime() {
        setUpdateTime(FIRMWARE_LAST_TIME_UPDATING, System.currentTimeMillis());
    }

    public void saveGoogleServicesUpdateTime() {
        setUpdateTime(GOOGLE_SERVICES_LAST_TIME_UPDATING, System.currentTimeMillis());
    }

    /**
     * A key never saved reads as 0, so the first call returns true. If the key was saved at T, 8
     * hours is 28,800,000 ms, and the result is true only once the clock is strictly past T +
     * 28,800,000.
     */
    private boolean isItTimeToAskUpdate(String preferenceKey, long updateInterval) {
        long time = System.currentTimeMillis();
        long lastTimeUpdating = preferences.getLong(preferenceKey, 0);
        return (lastTimeUpdating + updateInterval) < time;
    }

    private void setUpdateTime(String preferenceKey, long time) {
        // commit writes synchronously, so a check made right after saving already sees the new
        // time.
        preferences.edit().putLong(preferenceKey, time).commit();
    }

}

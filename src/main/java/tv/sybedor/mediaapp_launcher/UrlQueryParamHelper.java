/*
 * Fills the static UrlQueryParameters store with device and version data. The constructor resets
 * the store, sets MAC addresses and build properties, then loads or creates the persisted device
 * id and first-launch time from SharedPreferences. After that it fills the launcher, media app and
 * firmware version fields. The update versions are set only when an updater reports something
 * newer than what is installed. The update methods are public, so they can be called again to
 * refresh values. They cast the application context to LauncherApp, so the context must belong to
 * that application.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.MacInfo;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;

public class UrlQueryParamHelper {
    public UrlQueryParamHelper(Context context, SharedPreferences preferences) {
        // init runs before any setter so the values set below are the ones kept.
        UrlQueryParameters.init();
        UrlQueryParameters.setMacAddresses(getMacAddresses());
        UrlQueryParameters.setOSVersion(Build.VERSION.RELEASE);
        // getRadioVersion returns the baseband version string and may be null when it is not
        // known.
        UrlQueryParameters.setFirmwareVersion(Build.getRadioVersion());
        // On Android the "os.version" system property holds the kernel version.
        UrlQueryParameters.setKernelVersion(System.getProperty("os.version"));
        UrlQueryParameters.setModelName(android.os.Build.MODEL);
        UrlQueryParameters.setManufacturerName(android.os.Build.MANUFACTURER);
        UrlQueryParameters.setBuildId(Build.ID);
        UrlQueryParameters.setVersionIncremental(Build.VERSION.INCREMENTAL);
        UrlQueryParameters.setBuildDisplay(Build.DISPLAY);

        generateDevId(preferences);
        // Passing 0 means that on a first run 0 is both stored and published; a later call with a
        // nonzero timestamp still sees 0 as unset and replaces it.
        updateFirstLaunchTime(preferences, 0);
        updateLauncherParameters(context);
        updateMediaappParameters(context);
        updateFirmwareParameters(context);
    }

    public void generateDevId(SharedPreferences preferences)
    {
        // An empty stored string counts as absent. A new random UUID is then persisted with
        // commit, which writes synchronously, so later launches reuse the same id.
        String devId = preferences.getString(DEV_ID_KEY, "");
        if (devId.isEmpty()) {
            devId = UUID.randomUUID().toString();
            SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
            sharedPreferencesEditor.putString(DEV_ID_KEY, devId).commit();
        }
        UrlQueryParameters.setDevId(devId);
    }

    public void updateFirstLaunchTime(SharedPreferences preferences, long currentTimestamp) {
        long firstLaunchTime = preferences.getLong(FIRST_LAUNCH_TIME_KEY, 0);
        // Example: stored value 0 and currentTimestamp 12345 stores and publishes "12345". Any
        // later call keeps 12345 whatever timestamp it is given.
        if (firstLaunchTime == 0) {
            firstLaunchTime = currentTimestamp;
            SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
            sharedPreferencesEditor.putLong(FIRST_LAUNCH_TIME_KEY, firstLaunchTime).commit();
        }
        UrlQueryParameters.setFirstLaunchTime(String.format(Locale.getDefault(), "%d", firstLaunchTime));
    }

    public void updateLauncherParameters(Context context) {
        final InstalledApplication launcherApp = InstalledApplicationsList.app(context, context.getPackageName());
        final String versionCode = String.format(Locale.getDefault(),"%d", launcherApp.versionCode());
        final String versionName = launcherApp.versionName();
        UrlQueryParameters.setLauncherVersion(versionCode);
        UrlQueryParameters.setLauncherVersionName(versionName);
        Updater launcherUpdater = ((LauncherApp)context.getApplicationContext()).getLauncherUpdater();
        // Example: installed 10 and updater 12 publishes "12" and its name; updater 10 sets
        // nothing, and this method does not clear values set by an earlier call.
        if (launcherUpdater.hasCurrentVersion() && (launcherApp.versionCode() < launcherUpdater.currentVersionCode())) {
            final String newVersionCodeStr = String.format(Locale.getDefault(),"%d", launcherUpdater.currentVersionCode());
            final String newVersionName = launcherUpdater.currentVersionName();
            UrlQueryParameters.setLauncherUpdateVersion(newVersionCodeStr);
            UrlQueryParameters.setLauncherUpdateVersionName(newVersionName);
        }
    }

    public void updateMediaappParameters(Context context) {
        InstalledApplication mediaApp;
        // Which package counts as the media app depends on this LauncherApp flag: the fixed
        // package id from DefaultAppUpdater or the result of InstalledApplicationsList.mediaapp.
        if (LauncherApp.isSmotreshka()) {
            mediaApp = InstalledApplicationsList.app(context, DefaultAppUpdater.GetNativeDefaultAppPackageId());
        } else {
            mediaApp = InstalledApplicationsList.mediaapp(context);
        }
        // -1 marks a missing app, so any updater version of 0 or more counts as newer. Example: no
        // app and updater at 5 publishes update version "5" while the installed-version fields
        // stay untouched.
        int versionCode = -1;
        if (mediaApp != null) {
            versionCode = mediaApp.versionCode();
            final String versionCodeStr = String.format(Locale.getDefault(), "%d", versionCode);
            final String versionName = mediaApp.versionName();
            UrlQueryParameters.setAppVersion(versionCodeStr);
            UrlQueryParameters.setAppVersionName(versionName);
        }
        Updater appUpdater = ((LauncherApp)context.getApplicationContext()).getMediaappUpdater();
        if (appUpdater.hasCurrentVersion() && (versionCode < appUpdater.currentVersionCode())) {
            final String newVersionCodeStr = String.format(Locale.getDefault(),"%d", appUpdater.currentVersionCode());
            final String newVersionName = appUpdater.currentVersionName();
            UrlQueryParameters.setAppUpdateVersion(newVersionCodeStr);
            UrlQueryParameters.setAppUpdateVersionName(newVersionName);
        }
    }

    public void updateFirmwareParameters(Context context) {
        FirmwareUpdater firmwareUpdater = ((LauncherApp)context.getApplicationContext()).getFirmwareUpdater();
        // When the updater is not ready the firmware update field is left as it was.
        if (firmwareUpdater.isReadyToUpdate() == false) {
            return;
        }
        final long firmwareVersion = firmwareUpdater.getFirmwareVersion();
        final String firmwareVersionStr = String.format(Locale.getDefault(),"%d", firmwareVersion);
        UrlQueryParameters.setFirmwareUpdateVersion(firmwareVersionStr);
    }

    private List<String> getMacAddresses() {
        List<String> macList = new ArrayList<>();
        MacInfo macInfo = new MacInfo();
        // Ethernet is read before Wi-Fi. An exception from either ends collection with whatever
        // was gathered, so a failure on Ethernet skips Wi-Fi and the list can be empty.
        try {
            addMacAddress(macInfo.getEthMacAddress(), macList);
            addMacAddress(macInfo.getWifiMacAddress(), macList);
        } catch (Exception e) {
        }
        return macList;
    }

    private void addMacAddress(String macAddress, List<String> macList) {
        if (macAddress == null) {
            return;
        }
        String macAddressTrimmed = macAddress.trim();
        // Example: " aa:bb:cc:dd:ee:ff " becomes "aa-bb-cc-dd-ee-ff"; a null or blank address adds
        // nothing.
        String formattedMacAddress = macAddressTrimmed.replace(":", "-");
        if (formattedMacAddress.isEmpty()) {
            return;
        }
        macList.add(formattedMacAddress);
    }

    /**
     * These keys address already-stored preferences; renaming them would make existing installs
     * create a new device id and first-launch time.
     */
    private static final String DEV_ID_KEY = "devId";
    private static final String FIRST_LAUNCH_TIME_KEY = "firstLaunchTime";
}

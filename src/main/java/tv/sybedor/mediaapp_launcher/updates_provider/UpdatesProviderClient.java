/*
 * Mirrors the installed and offered versions of three apps and of the firmware into a content
 * provider, one row per component. The constructor inserts each row with its current version, an
 * empty new version and no update flag. observeChanges then subscribes to each updater's results
 * and, for the apps, to package change events. On any event it recomputes the current version, the
 * offered version and whether an update applies, and writes them to that component's URI.
 * stopObserveChanges ends all four subscriptions at once.
 */
package tv.sybedor.mediaapp_launcher.updates_provider;

import static tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.FIRMWARE_NAME;
import static tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.LAUNCHER_NAME;
import static tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.MEDIAAPP_NAME;
import static tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.SETTINGS_NAME;
import static tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.baseUri;
import static tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.firmwareUri;
import static tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.launcherUri;
import static tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.mediaAppUri;
import static tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.settingsUri;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract.UpdatesEntry;

public class UpdatesProviderClient {

    private final ContentResolver contentResolver;
    private final PackageManager packageManager;
    /**
     * The fully qualified class name serves as the log tag for every message from this client.
     */
    private final String TAG = UpdatesProviderClient.class.getName();
    private final LogCallback logger;
    private final Updater launcherUpdater;
    private final Updater mediaAppUpdater;
    private final Updater settingsUpdater;
    private final FirmwareUpdater firmwareUpdater;
    private final AppUpdateReceiver updateReceiver;
    /**
     * Every source event is mapped to this constant so that merged streams share one element type;
     * subscribers react only to an event's arrival, never to its value.
     */
    private final int UPDATE_EVENT = 0;
    /**
     * Holds all four subscriptions so that one dispose call ends them; once disposed, a
     * CompositeDisposable also disposes anything added to it later.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The inserts run last because they need the package manager, content resolver and logger
     * assigned above; an app whose package is not installed gets no row here.
     */
    public UpdatesProviderClient(LauncherApp app) {
        settingsUpdater = app.getSettingsUpdater();
        launcherUpdater = app.getLauncherUpdater();
        mediaAppUpdater = app.getMediaappUpdater();
        firmwareUpdater = app.getFirmwareUpdater();
        updateReceiver = app.getAppUpdateReceiver();
        contentResolver = app.getContentResolver();
        packageManager = app.getPackageManager();
        // Routes every log message to Log.d under TAG.
        logger = message -> Log.d(TAG, message);
        insertLauncherCurVersion();
        insertMediaAppCurVersion();
        insertFirmwareCurVersion();
        insertSettingsCurVersion();
    }

    /**
     * Each app stream merges its updater's results with package change events filtered to that
     * app's package id, so either a newly offered version or an install on the device refreshes
     * its row. Firmware listens only to its updater. The error handlers are empty, so an error
     * ends that component's stream silently and later events for it are no longer written. Each
     * call adds a new set of subscriptions.
     */
    public void observeChanges() {
        //Settings
        Disposable disposableSettingsResult = Observable.merge(
                settingsUpdater.getResult().map(r -> UPDATE_EVENT),
                updateReceiver.getChanges()
                        .filter(r -> "tv.n3.stb_settings".equals(r.packageId))
                        .map(r -> UPDATE_EVENT)
        )
                .subscribe(r -> updateSettingsInfo(), e -> {
                }, () -> {
                });

        //Launcher
        Disposable disposableLauncherResult = Observable.merge(
                launcherUpdater.getResult().map(r -> UPDATE_EVENT),
                updateReceiver.getChanges()
                        .filter(r -> "tv.dorlanex".equals(r.packageId))
                        .map(r -> UPDATE_EVENT)
        )
                .subscribe(r -> updateLauncherInfo(), e -> {
                }, () -> {
                });

        //MediaApp
        Disposable disposableMediaAppResult = Observable.merge(
                mediaAppUpdater.getResult().map(r -> UPDATE_EVENT),
                updateReceiver.getChanges()
                        .filter(r -> MediaAppPackage.GetPackageName().equals(r.packageId))
                        .map(r -> UPDATE_EVENT)
        )
                .subscribe(r -> updateMediaAppInfo(), e -> {
                }, () -> {
                });

        //Firmware
        Disposable disposableFirmwareResult = firmwareUpdater.getResult()
                .map(result -> UPDATE_EVENT)
                .subscribe(r -> updateFirmwareInfo(), e -> {
                }, () -> {
                });

        // After stopObserveChanges has run, addAll disposes these new subscriptions immediately,
        // so observing cannot be restarted on the same instance.
        disposables.addAll(
                disposableLauncherResult,
                disposableMediaAppResult,
                disposableFirmwareResult,
                disposableSettingsResult
        );
    }

    public void stopObserveChanges() {
        disposables.dispose();
    }

    /**
     * The firmware version comes from KnownDevices rather than the package manager, so this insert
     * always runs. Only the three listed exception types are caught; any other exception
     * propagates out of the constructor.
     */
    private void insertFirmwareCurVersion() {
        final String curVersion = KnownDevices.getFirmwareVersionStr();

        ContentValues values = new ContentValues();
        values.put(UpdatesEntry.COL_NAME, FIRMWARE_NAME);
        values.put(UpdatesEntry.COL_CUR_VERSION, curVersion);
        values.put(UpdatesEntry.COL_NEW_VERSION, "");
        values.put(UpdatesEntry.COL_HAS_UPDATES, false);

        try {
            logger.onLog("curVersion: " + curVersion);
            contentResolver.insert(baseUri(), values);
        } catch (NullPointerException | UnsupportedOperationException | IllegalArgumentException e) {
            logger.onLog("contentResolver exception: " + e);
        }
    }

    private void insertSettingsCurVersion() {
        insertCurVersion(SETTINGS_NAME, "tv.n3.stb_settings", baseUri());
    }

    private void insertLauncherCurVersion() {
        insertCurVersion(LAUNCHER_NAME, "tv.dorlanex", baseUri());
    }

    private void insertMediaAppCurVersion() {
        insertCurVersion(MEDIAAPP_NAME, MediaAppPackage.GetPackageName(), baseUri());
    }

    /**
     * Returns an empty string when the id is empty or the package is not installed, so the row's
     * current version is blank rather than null.
     */
    private String getCurAppVersionName(String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            return "";
        }

        PackageInfo appInfo = null;
        try {
            appInfo = packageManager.getPackageInfo(packageId, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.onLog("exception: " + e);
        }
        if (appInfo == null) {
            return "";
        }

        return appInfo.versionName;
    }

    /**
     * -1 is the sentinel for an empty id or a missing package; every canUpdate check treats -1 as
     * "no update".
     */
    private int getCurAppVersionCode(String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            return -1;
        }

        PackageInfo appInfo = null;
        try {
            appInfo = packageManager.getPackageInfo(packageId, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.onLog("exception: " + e);
        }
        if (appInfo == null) {
            return -1;
        }

        return appInfo.versionCode;
    }

    /**
     * An empty name skips the write entirely. The broad final catch matters because this runs
     * inside onNext: an exception escaping here would be routed to the empty error handler and end
     * that component's subscription for good.
     */
    private void updateProviderInfo(
            Uri uri,
            String name,
            String curVersion,
            String newVersion,
            boolean hasUpdates
    ) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(UpdatesEntry.COL_NAME, name);
        values.put(UpdatesEntry.COL_CUR_VERSION, curVersion);
        values.put(UpdatesEntry.COL_NEW_VERSION, newVersion);
        values.put(UpdatesEntry.COL_HAS_UPDATES, hasUpdates);
        // Logged with no separator, so a true flag appears as "HAS_UPDATEtrue".
        logger.onLog("HAS_UPDATE" + hasUpdates);
        try {
            contentResolver.update(uri, values, null, null);
        } catch (NullPointerException | UnsupportedOperationException | IllegalArgumentException e) {
            logger.onLog("contentResolver exception: " + e);
        } catch (Exception e) {
            logger.onLog("contentResolver unknown exception: " + e);
        }
    }

    /**
     * Looks up the package first; if it is missing, the method returns before any insert, leaving
     * no row for that name.
     */
    private void insertCurVersion(String name, String packageId, Uri uri) {

        PackageInfo appInfo = null;

        logger.onLog("update package: %s", packageId);

        try {
            appInfo = packageManager.getPackageInfo(packageId, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.onLog("exception: " + e);
        }
        if (appInfo == null) {
            return;
        }

        final String curVersion = appInfo.versionName;

        ContentValues values = new ContentValues();
        values.put(UpdatesEntry.COL_NAME, name);
        values.put(UpdatesEntry.COL_CUR_VERSION, curVersion);
        values.put(UpdatesEntry.COL_NEW_VERSION, "");
        values.put(UpdatesEntry.COL_HAS_UPDATES, false);

        try {
            logger.onLog("curVersion: " + curVersion);
            contentResolver.insert(uri, values);
        } catch (NullPointerException | UnsupportedOperationException | IllegalArgumentException e) {
            logger.onLog("contentResolver exception: " + e);
        }
    }

    /**
     * An update applies only when the updater knows both a minimum supported code and a current
     * version, and the installed code is known and strictly lower. For example, installed 41 and
     * offered 42 gives true, installed 42 gives false, and not installed (-1) gives false.
     */
    private boolean canUpdateSettings() {
        if (!settingsUpdater.hasMinSupportedVersionCode()
                || !settingsUpdater.hasCurrentVersion()) {

            logger.onLog("not has min supported version code");
            return false;
        }
        final int appVersionCode = getCurAppVersionCode("tv.n3.stb_settings");

        if (appVersionCode == -1 || appVersionCode >= settingsUpdater.currentVersionCode()) {
            logger.onLog("appVersionCode is not valid: " + appVersionCode);
            return false;
        }
        return true;
    }

    /**
     * Applies the same rule as canUpdateSettings, without logging.
     */
    private boolean canUpdateLauncher() {
        if (!launcherUpdater.hasMinSupportedVersionCode()
                || !launcherUpdater.hasCurrentVersion()) {
            return false;
        }
        final int appVersionCode = getCurAppVersionCode("tv.dorlanex");

        // For example, installed 7 and offered 9 gives true, while an equal or higher installed
        // code gives false.
        return appVersionCode != -1 && appVersionCode < launcherUpdater.currentVersionCode();
    }

    private boolean canUpdateMediaApp() {
        if (!mediaAppUpdater.hasMinSupportedVersionCode()
                || !mediaAppUpdater.hasCurrentVersion()) {
            return false;
        }
        final int appVersionCode = getCurAppVersionCode(MediaAppPackage.GetPackageName());

        return appVersionCode != -1 && appVersionCode < mediaAppUpdater.currentVersionCode();
    }

    /**
     * True only when the firmware updater is ready, has a user dialog, and is not currently
     * checking.
     */
    private boolean canUpdateFirmware() {
        return firmwareUpdater.isReadyToUpdate()
                && firmwareUpdater.hasUserDialog()
                && !firmwareUpdater.isChecking();
    }

    private void updateSettingsInfo() {
        logger.onLog("update settings info");

        final String curVersionName = getCurAppVersionName("tv.n3.stb_settings");
        final String newVersionName = settingsUpdater.currentVersionName();
        // canUpdateSettings does its own package lookup, so the version name and the version code
        // come from two separate queries.
        final boolean canUpdate = canUpdateSettings();

        updateProviderInfo(settingsUri(),
                SETTINGS_NAME,
                curVersionName,
                newVersionName,
                canUpdate
        );
    }

    private void updateLauncherInfo() {
        logger.onLog("update launcher info");

        final String curVersionName = getCurAppVersionName("tv.dorlanex");
        final String newVersionName = launcherUpdater.currentVersionName();
        final boolean canUpdate = canUpdateLauncher();

        updateProviderInfo(launcherUri(),
                LAUNCHER_NAME,
                curVersionName,
                newVersionName,
                canUpdate
        );
    }

    private void updateMediaAppInfo() {
        logger.onLog("update mediaapp info");

        final String curVersionName = getCurAppVersionName(MediaAppPackage.GetPackageName());
        final String newVersionName = mediaAppUpdater.currentVersionName();
        final boolean canUpdate = canUpdateMediaApp();

        updateProviderInfo(mediaAppUri(),
                MEDIAAPP_NAME,
                curVersionName,
                newVersionName,
                canUpdate
        );
    }

    /**
     * Unlike the app paths, this one reads the current version from KnownDevices and builds the
     * offered version from a numeric value.
     */
    private void updateFirmwareInfo() {
        logger.onLog("update firmware info");

        final String curVersionName = KnownDevices.getFirmwareVersionStr();
        final long availableFirmwareVersion = firmwareUpdater.getFirmwareVersion();
        // -1 from the updater means no known version and is written as an empty string; any other
        // value, for example 1234, is written as "1234".
        final String newVersionName = availableFirmwareVersion == -1
                ? ""
                : Long.toString(availableFirmwareVersion);
        final boolean canUpdate = canUpdateFirmware();

        updateProviderInfo(firmwareUri(),
                FIRMWARE_NAME,
                curVersionName,
                newVersionName,
                canUpdate
        );
    }
}

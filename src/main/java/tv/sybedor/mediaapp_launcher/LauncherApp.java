/*
 * Sets up the launcher's shared services once, in the main process named "tv.dorlanex", and hands
 * them to the rest of the app through getters. One OkHttpClient, one AssetLoader and one
 * BaseLoader are shared by several updaters and controllers. Each settings object pairs a base
 * update URL with the app's files directory and a key file name. onCreate also registers a
 * package-change receiver, sets the startup flag from a stored version code and activates the
 * AppMetrica SDK. In any other process onCreate returns at once, so every field stays null and the
 * getters return null.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UpdateEngine;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTestController;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTester;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.TestsCache;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.TestsLoader;
import tv.sybedor.mediaapp_launcher.adb_checker.ADBChecker;
import tv.sybedor.mediaapp_launcher.adb_checker.ADBCheckerSettings;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdater;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdaterSettings;
import tv.sybedor.mediaapp_launcher.app_settings.SettingsAppInstaller;
import tv.sybedor.mediaapp_launcher.app_updater.AppConfiguration;
import tv.sybedor.mediaapp_launcher.app_updater.LauncherUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.MediaAppUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.SettingsUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.mediaapp_launcher.applications.ApplicationIconStore;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.applications.Settings;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUserFractionChecker;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdater;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdaterSettings;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.mediaapp_launcher.scheduler.IScheduler;
import tv.sybedor.mediaapp_launcher.scheduler.Scheduler;
import tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderClient;
import tv.sybedor.signature_tool.SignatureChecker;

public class LauncherApp extends Application {

    /**
     * Name of the private preferences file that getPreferences opens; UrlQueryParamHelper gets the
     * same file.
     */
    private static final String LAUNCHER_APP_PREF = "tv.dorlanex_global_pref";
    /**
     * Key under which isLauncherWasUpdated stores the highest launcher versionCode it has seen.
     */
    private static final String LAST_KNOWN_VERSION_CODE = "lastKnownVersionCode";

    private Updater launcherUpdater;
    private Updater mediaAppUpdater;
    private FirmwareUpdater firmwareUpdater;
    private Updater settingsUpdater;
    private AppUpdateReceiver appUpdateReceiver;
    private UrlQueryParamHelper queryParamHelper;
    private Router router;
    private FontsProvider fontsProvider;
    private IScheduler scheduler;
    private ApplicationIconStore iconStore;
    private SettingsAppInstaller settingsAppInstaller;
    private OkHttpClient httpClient;
    private SpeedTestController speedTestController;
    private AppFilterController appFilterController;
    private AssetLoader assetLoader;
    private NetworkStateObserver networkStateObserver;
    private AppConfiguration configuration;
    private GSUpdater googleServiceUpdater;
    private UpdatesProviderClient updatesProviderClient;
    private AppManagerUpdater appManagerUpdater;
    private ADBChecker adbChecker;
    /**
     * Stays null below API 24, because onCreate only creates it on N and later.
     */
    private UpdateEngine updateEngine;
    /**
     * Created on every main-process start; its startup flag is set only when isSmotreshka() is
     * true.
     */
    private StartupBehavior startupBehavior;
    private FirmwareUserFractionChecker firmwareUserFractionChecker;

    @Override
    public void onCreate() {
        super.onCreate();
        // The string literal is on the left of equals, so a null process name (none found) does
        // not throw and also causes the early return.
        if (!"tv.dorlanex".equals(getCurrentProcessName())) {
            return;
        }

        // Single client used by the firmware updater, BaseLoader, the app manager updater, the ADB
        // checker, AppConfiguration and the speed-test loader.
        httpClient = new OkHttpClient();

        // Built before the firmware updater because it is passed into its constructor.
        firmwareUserFractionChecker = new FirmwareUserFractionChecker(this);

        launcherUpdater = LauncherUpdaterHelper.create(this);
        mediaAppUpdater = MediaAppUpdaterHelper.create(this);
        firmwareUpdater = new FirmwareUpdater(this, httpClient, firmwareUserFractionChecker);
        settingsUpdater = SettingsUpdaterHelper.create(this);
        queryParamHelper = new UrlQueryParamHelper(this, getPreferences());
        appUpdateReceiver = new AppUpdateReceiver();
        // Registered once per process start with the package filter from registerAppReceiver.
        registerAppReceiver(appUpdateReceiver);
        router = new Router();
        fontsProvider = new FontsProvider(this);
        scheduler = new Scheduler(this);
        iconStore = new ApplicationIconStore(this);
        // Icons are loaded right away, so getIconStore hands out a store that has already had
        // loadIcons called.
        iconStore.loadIcons();

        assetLoader = new AssetLoader(this.getAssets());

        networkStateObserver = new NetworkStateObserver(this);

        // Both are built with a null second argument. The same instances serve the app filter
        // controller, the GS updater, the app manager updater and the ADB checker.
        BaseLoader baseLoader = new BaseLoader(httpClient, null);
        SignatureChecker signatureChecker = new SignatureChecker(null);

        // The app filter and app manager settings use the launcher URL, and the GS updater and ADB
        // checker settings use the firmware URL. All four use getFilesDir() and the same key file
        // name.
        final Settings appFilterSettings = new Settings(
                "http://updates-launcher.example/launcher",
                getFilesDir(),
                "n3_public.der");

        appFilterController = new AppFilterController(
                appFilterSettings,
                assetLoader,
                baseLoader,
                signatureChecker);

        GSUpdaterSettings gsUpdaterSettings = new GSUpdaterSettings(
                "http://updates-firmware.example/firmware",
                getFilesDir(),
                "n3_public.der");
        googleServiceUpdater = new GSUpdater(this, assetLoader, baseLoader, gsUpdaterSettings);

        updatesProviderClient = new UpdatesProviderClient(this);

        final AppManagerUpdaterSettings appManagerUpdaterSettings = new AppManagerUpdaterSettings(
                "http://updates-launcher.example/launcher",
                getFilesDir(),
                "n3_public.der"
        );

        appManagerUpdater = new AppManagerUpdater(this, assetLoader, baseLoader, appManagerUpdaterSettings, httpClient);

        final ADBCheckerSettings adbCheckerSettings = new ADBCheckerSettings(
                "http://updates-firmware.example/firmware", getFilesDir(), "n3_public.der"
        );
        adbChecker = new ADBChecker(this, assetLoader, baseLoader, adbCheckerSettings, httpClient);

        configuration = new AppConfiguration(httpClient);

        startupBehavior = new StartupBehavior();

        // isLauncherWasUpdated writes the preference as a side effect, so it is called once per
        // start. Example: stored 0, installed 42 → update found, 42 stored, flag set false. On the
        // next start 42 < 42 fails, so the flag is set true.
        if (isSmotreshka()) {
            final boolean launcherWasUpdated = isLauncherWasUpdated();
            getStartupBehavior().setIsNeedProcessStartupBehavior(!launcherWasUpdated);
        }

        // UpdateEngine exists only from Android N, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateEngine = new UpdateEngine();
        }

        settingsAppInstaller = new SettingsAppInstaller(this);

        // Creating an extended library configuration.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
                // Creating a config
                .build();
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), config);
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this);
    }

    public FontsProvider getFontsProvider ()
    {
        return fontsProvider;
    }

    public Updater getSettingsUpdater ()
    {
        return settingsUpdater;
    }

    public SettingsAppInstaller getSettingsAppInstaller () {
        return settingsAppInstaller;
    }

    public ApplicationIconStore getIconStore() {
        return iconStore;
    }

    /**
     * Built on the first call and reused afterwards. The loader shares the app's HTTP client, and
     * the cache comes from TestsCache.create with this context.
     */
    public SpeedTestController getSpeedTestController() {
        if(speedTestController == null)
        {
            final TestsLoader loader = new TestsLoader(httpClient);
            final TestsCache cache = TestsCache.create(this);
            final SpeedTester runner = new SpeedTester();
            speedTestController = new SpeedTestController(loader, cache, runner);
        }
        return speedTestController;
    }

    public AppFilterController getAppFilterController() {
        return appFilterController;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public Router getRouter() {
        return router;
    }

    public IScheduler getScheduler() { return scheduler; }

    public Updater getLauncherUpdater() {
        return launcherUpdater;
    }

    public Updater getMediaappUpdater() { return mediaAppUpdater; }

    public GSUpdater getGoogleServiceUpdater() { return googleServiceUpdater; }

    public AppManagerUpdater getAppManagerUpdater() {
        return appManagerUpdater;
    }

    public FirmwareUpdater getFirmwareUpdater() {
        return firmwareUpdater;
    }

    public ADBChecker getAdbChecker() {
        return adbChecker;
    }

    /**
     * Each call asks the framework for the same private file named by LAUNCHER_APP_PREF, so
     * callers see the same stored values.
     */
    public SharedPreferences getPreferences() {
        return getSharedPreferences(LAUNCHER_APP_PREF,MODE_PRIVATE);
    }

    public AppUpdateReceiver getAppUpdateReceiver() {
        return appUpdateReceiver;
    }

    public UrlQueryParamHelper getQueryParamHelper() {
        return queryParamHelper;
    }

    /**
     * Package broadcasts carry a package: data URI, so the filter needs addDataScheme("package")
     * to match them. Without it none of the four actions would be delivered.
     */
    public void registerAppReceiver(final BroadcastReceiver receiver) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
    }

    public AssetLoader getAssetLoader() {
        return assetLoader;
    }

    public NetworkStateObserver getNetworkStateObserver() {
        return networkStateObserver;
    }

    public AppConfiguration getConfiguration() {
        return configuration;
    }

    public StartupBehavior getStartupBehavior() {
        return this.startupBehavior;
    }

    public UpdatesProviderClient getUpdatesProviderClient() {
        return updatesProviderClient;
    }

    /**
     * Returns null on devices below Android N, where onCreate never creates the engine.
     */
    public UpdateEngine getUpdateEngine() {
        return updateEngine;
    }

    public FirmwareUserFractionChecker getFirmwareUserFractionChecker() {
        return firmwareUserFractionChecker;
    }

    /**
     * Проверяем, обновился ли недавно лаунчер.
     * @return true, если версия лаунчера выросла с прошлой проверки
     */
    private boolean isLauncherWasUpdated() {
        // Same name that onCreate compares against the current process name.
        final String LAUNCHER_PACKAGE_NAME = "tv.dorlanex";
        final SharedPreferences preferences = getPreferences();
        // The default of 0 means that on the first check, any installed versionCode above 0 counts
        // as an update.
        final int lastKnownVersionCode = preferences.getInt(LAST_KNOWN_VERSION_CODE, 0);
        // If the package cannot be found, the method returns false and stores nothing.
        final InstalledApplication stbLauncherApp = InstalledApplicationsList.app(this, LAUNCHER_PACKAGE_NAME);
        if (stbLauncherApp != null && lastKnownVersionCode < stbLauncherApp.versionCode()) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(LAST_KNOWN_VERSION_CODE, stbLauncherApp.versionCode());
            // apply writes asynchronously; the new value is visible at once to readers of this
            // preferences object.
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * Finds this process's name by matching its pid against the running processes. It returns null
     * when ActivityManager is unavailable or no entry matches.
     */
    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    /**
     * Static so callers can check the build variant without an instance; compares
     * ApplicationConfig.app with the APPLICATION_SMOTRESHKA constant.
     */
    public static boolean isSmotreshka() {
        return ApplicationConfig.app == ApplicationConfig.APPLICATION_SMOTRESHKA;
    }
}

/*
 * Runs the launcher's main screen. onCreate pulls shared services from the LauncherApp context,
 * registers periodic update-check tasks with the scheduler, and attaches itself to the router so
 * commands come back through handleCommand. handleCommand turns each Command into pushing or
 * popping views on the shared FragmentViewManager stack, launching an app or settings screen, or
 * starting an updater. addView and removeView post their stack changes to the UI thread, and each
 * ask-update flow only opens its dialog while the Title view is on top. onDestroy releases what
 * onCreate registered, along with other app-level bindings.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTestController;
import tv.sybedor.mediaapp_launcher.about.ui.About;
import tv.sybedor.mediaapp_launcher.adb_checker.ADBChecker;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.AppConfiguration;
import tv.sybedor.mediaapp_launcher.app_updater.AppInstallerProgressView;
import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppView;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.AllApplications;
import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdate;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdateHelper;
import tv.sybedor.mediaapp_launcher.backgrounds.Background;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.INavigator;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdater;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.mediaapp_launcher.scheduler.IScheduler;
import tv.sybedor.mediaapp_launcher.scheduler.Task;
import tv.sybedor.mediaapp_launcher.title.Title;
import tv.sybedor.mediaapp_launcher.title.TitleController;
import tv.dorlanex.R;

/**
 * Implements INavigator so that the shared Router, once attach(this) runs in onCreate, can deliver
 * commands to handleCommand.
 */
public class MainActivity extends Activity implements INavigator {

    /**
     * Starts as an empty disposable, so onDestroy can always call dispose() on it, even if the
     * subscription was never made.
     */
    private Disposable appReceiverDisposable = Disposables.empty();
    private FragmentViewManager viewManager;
    private Router router;
    private TitleController titleController;
    /**
     * Replaced by a new instance on every ABOUT command; RELOAD_UPDATING_FRAGMENT acts on the
     * latest instance, or does nothing if About was never opened.
     */
    About about;
    private Title title;
    private DefaultAppUpdater defaultAppUpdater;
    private AppInstallerProgressView appInstallerProgressView;
    private Background background;

    private ViewGroup root;
    private AskUpdateHelper askUpdateHelper;
    private IScheduler scheduler;
    /**
     * Stays null unless the first installed-apps event reports success; onDestroy only cancels it
     * when it is set.
     */
    private Timer installedAppsTimer;

    private DefaultAppView defaultAppView;

    /**
     * Assigned partway through onCreate, but getResources can be called earlier (for example by
     * setContentView), so getResources checks it for null.
     */
    private DefaultAppResourcesCreator defaultAppResourcesCreator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout has to be inflated before findViewById can return the root container.
        setContentView(R.layout.tv_sybedor_mediaapp_launcher_main);

        LauncherApp launcherApp = (LauncherApp) getApplicationContext();

        // Both registrations are undone in onDestroy; they take this activity as the owner.
        launcherApp.getIconStore().registerReceiver(this);
        launcherApp.getNetworkStateObserver().register(this);

        // root is needed by Background, by the delayed posts below and by every view built later,
        // so it is looked up before any of them.
        root = (ViewGroup) findViewById(R.id.Root);

        ViewGroup screenLog = (ViewGroup) findViewById(R.id.ScreenLogPlace);
        ScreenLog.message("MainActivity", "Starting log...");

        background = new Background(this);
        // Background has to exist before addTasksAndStartAll runs, because the backgrounds task
        // takes background::checkUpdate, and evaluating that method reference on a null field
        // throws NullPointerException.
        background.show(root);

        askUpdateHelper = new AskUpdateHelper(launcherApp);
        viewManager = FragmentViewManager.getInstance();
        // getInstance returns a shared manager that can outlive this activity, so any views left
        // on its stack by an earlier instance are dropped here.
        viewManager.clear();

        scheduler = launcherApp.getScheduler();

        // The scheduler is registered before any task is added, and onDestroy unregisters it.
        scheduler.register();
        addTasksAndStartAll();

        NetworkStateObserver networkStateObserver = launcherApp.getNetworkStateObserver();

        launcherApp.getAppFilterController().updateAtFirstTime(this, networkStateObserver);

        router = launcherApp.getRouter();
        // The router must be attached before the TITLE command below is posted, or that command
        // has no navigator to reach.
        router.attach(this);

        // Handling TITLE right away would push a null title, because title is only assigned
        // further down in onCreate, and addView silently skips null views. The 200 ms post runs
        // after onCreate returns on the main thread, so by then title is set.
        root.postDelayed(() -> {
            router.putCommand(Command.TITLE);
        }, 200);

        launcherApp.getUpdatesProviderClient().observeChanges();

        AppUpdateReceiver appUpdateReceiver = launcherApp.getAppUpdateReceiver();
        // Each change report triggers a blacklist uninstall pass. Errors and completion are
        // ignored, and the subscription is disposed in onDestroy.
        appReceiverDisposable = appUpdateReceiver.getChanges().subscribe(report -> uninstallBlacklistApps(), error -> {
        }, () -> {
        });

        defaultAppResourcesCreator = new DefaultAppResourcesCreator();
        // Both helpers get this activity before any code path can ask them for resources or a
        // default-app change.
        defaultAppResourcesCreator.SetActivity(this);
        defaultAppUpdater = new DefaultAppUpdater();
        defaultAppUpdater.SetActivity(this);
        titleController = new TitleController(this, askUpdateHelper);
        title = new Title(this, root, titleController);

        // Default-app handling and the configuration receiver only exist in this mode; onDestroy
        // unregisters the receiver under the same condition.
        if (LauncherApp.isSmotreshka()) {
            AppConfiguration appConfiguration = launcherApp.getConfiguration();
            appConfiguration.SetActivity(this);
            appConfiguration.RegisterReceiver();

            // The native package id has to be set before SetDefaultApp, which presumably compares
            // against it.
            DefaultAppUpdater.SetNativeDefaultAppPackageId(MediaAppPackage.GetPackageName());
            defaultAppUpdater.SetDefaultApp();
        }

        launcherApp.getFirmwareUpdater().setActivity(this);

        sendAppMetricaEvents();

        launcherApp.getFirmwareUserFractionChecker().generateFractionOfUsers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the main app launched with this request code moves the title into its
        // ready state; other results are ignored.
        if (requestCode == StartupBehavior.LAUNCH_MAIN_APP_REQUEST_CODE) {
            setReadyState();
        }
    }

    @Override
    public Resources getResources() {
        // Falls back to the platform resources until the creator exists and has built its own set,
        // and always outside isSmotreshka mode.
        if (LauncherApp.isSmotreshka() && defaultAppResourcesCreator != null && defaultAppResourcesCreator.GetResources() != null) {
            return defaultAppResourcesCreator.GetResources();
        }
        return super.getResources();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new ACTION_MAIN intent while About is on top closes About through the router. Other
        // intents, or other top views, leave the stack unchanged.
        if (Intent.ACTION_MAIN.equals(intent.getAction())){
            if (this.isViewInTop(About.class.getName())){
                router.putCommand(Command.BACK);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Each listener and receiver set up in onCreate is released here. The update engine is
        // only unbound when the app holds one.
        super.onDestroy();
        LauncherApp launcherApp = (LauncherApp) getApplicationContext();
        launcherApp.getAppFilterController().releaseResources();
        launcherApp.getIconStore().unregisterReceiver(this);
        launcherApp.getNetworkStateObserver().unregister(this);
        if (launcherApp.getUpdateEngine() != null) {
            launcherApp.getUpdateEngine().unbind();
        }
        if (LauncherApp.isSmotreshka()) {
            launcherApp.getConfiguration().UnregisterReceiver();
        }
        launcherApp.getUpdatesProviderClient().stopObserveChanges();
        // Null when the first installed-apps event was not sent, so no timer was started.
        if (installedAppsTimer != null) {
            installedAppsTimer.cancel();
        }
        // Empties the shared view stack so views holding this activity do not outlive it.
        viewManager.clear();
        scheduler.unregister();
        appReceiverDisposable.dispose();
    }

    //null на всякий случай, если Title ещё не создан
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key event while the title is past LAUNCHER_START turns off startup-behavior
        // processing. The event is still dispatched normally.
        if (title != null && title.getCurrentState() != null
                && !title.getCurrentState().equals(TitleController.ViewState.LAUNCHER_START)) {
            ((LauncherApp) getApplicationContext()).getStartupBehavior().setIsNeedProcessStartupBehavior(false);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key-up goes to the shared view manager and is reported as consumed, so the base
        // Activity key-up handling is never run.
        FragmentViewManager.getInstance().onKeyUp(keyCode, event);
        return true;
    }

    @Override
    public void handleCommand(Command command) {

        LauncherApp launcherApp = (LauncherApp) getApplicationContext();

        // Shadows the field, but both refer to the instance returned by getInstance.
        FragmentViewManager viewManager = FragmentViewManager.getInstance();

        switch (command) {
            case TITLE:
                addView(title);
                break;
            case MEDIAAPP:
                // The session event is sent only when launch reports that the media app actually
                // started.
                if (InstalledApplicationsList.launch(this, MediaAppPackage.GetPackageName())) {
                    InstalledApplication mediaApp = InstalledApplicationsList.mediaapp(this);
                    YandexAppMetrica.sendEventAppSession(this, mediaApp);
                }
                break;
            case ALL_APPLICATIONS:
                addView(new AllApplications(this, MediaAppPackage.GetPackageName(), root));
                break;
            case ABOUT:
                // The current top view is removed before About is pushed with hideAndAdd, and then
                // every registered task is run once.
                about = new About(this, root);
                removeView();
                viewManager.hideAndAdd(about);
                YandexAppMetrica.sendEventOpenAboutScreen();
                scheduler.startOneTimeAll();
                break;
            case RELOAD_UPDATING_FRAGMENT:
                // Posted to the UI thread because router commands may arrive from other threads;
                // about is null until ABOUT has been handled once.
                runOnUiThread(() -> {
                    if (about != null) {
                        about.reloadUpdatingFragment();
                    }
                });
                scheduler.startOneTimeAll();
                break;
            case INSTALL_MEDIAAPP:
            // Install and update share one path: both silently install the APK file the media app
            // updater points at.
            case UPDATE_MEDIAAPP:
                File apkFile = launcherApp.getMediaappUpdater().getPathToApkTargetFile();
                addView(new SilentInstall(this, apkFile, root));
                break;
            case NETWORK_SETTINGS:
                // The settings package is tried first with the matching sub-screen; only if it has
                // no launch intent does the platform Wi-Fi settings action run.
                if (!openSettingsAppWithSubScreen("NetworkScreen")) {
                    launchIntent(Settings.ACTION_WIFI_SETTINGS);
                }
                break;
            case TIME_SETTINGS:
                // Same fallback as network settings, with the time sub-screen and the platform
                // date settings action.
                if (!openSettingsAppWithSubScreen("TimeScreen")) {
                    launchIntent(Settings.ACTION_DATE_SETTINGS);
                }
                break;
            case ASK_UPDATE_MEDIAAPP:
                askUpdateMediaApp();
                break;
            case ASK_UPDATE_LAUNCHER:
                askUpdateLauncher();
                break;
            case ASK_UPDATE_FIRMWARE:
                askUpdateFirmware();
                break;
            case ASK_UPDATE_GOOGLE_SERVICES:
                askUpdateGoogleServices();
                break;
            case UPDATE_LAUNCHER:
                File launcherFile = launcherApp.getLauncherUpdater().getPathToApkTargetFile();
                addView(new SilentInstall(this, launcherFile, root));
                break;
            case UPDATE_SETTINGS:
                // Called directly, not through a view, and also run periodically by the
                // SETTINGS_APP_INSTALLER task.
                launcherApp.getSettingsAppInstaller().update();
                break;
            case UPDATE_FIRMWARE:
                FirmwareUpdater firmwareUpdater = launcherApp.getFirmwareUpdater();
                firmwareUpdater.startUpdate();
                break;
            case UPDATE_FIRMWARE_FROM_ASK_UPDATE_VIEW:
                FirmwareUpdater firmwareUpdaterAfterAskUpdate = launcherApp.getFirmwareUpdater();
                firmwareUpdaterAfterAskUpdate.startUpdateFromAskUpdate();
                break;
            case UPDATE_GOOGLE_SERVICES:
                File googleServiceFile = launcherApp.getGoogleServiceUpdater().getGoogleServiceFile();
                addView(new SilentInstall(this, googleServiceFile, root));
                break;
            case UPDATE_APP_MANAGER:
                AppManagerUpdater appManagerUpdater = launcherApp.getAppManagerUpdater();
                File apkFileAppManager = appManagerUpdater.getUpdateFile();
                // The extra callback lets the install view reset the app manager's update state,
                // which the other silent installs do not do.
                addView(new SilentInstall(this, apkFileAppManager, root, appManagerUpdater::resetUpdateState));
                break;
            case BACK:
                removeView();
                break;
            case CLOSE_ASK_UPDATE:
                // Only goes back when an AskUpdate view is on top, so this command can never pop
                // an unrelated view.
                if (this.isViewInTop(AskUpdate.class.getName())) {
                    router.putCommand(Command.BACK);
                }
                break;
            case TO_ROOT:
                viewManager.toRoot();
                break;
            case APP_INSTALLER:
                showAppInstaller();
                break;
            // Commands without a case are ignored.
            default:
                break;
        }
    }

    public void setReadyState() {
        // Null if this is called before onCreate has built the controller, in which case nothing
        // happens.
        if (titleController != null) {
            titleController.setReadyState();
        }
    }

    public DefaultAppUpdater getDefaultAppUpdater() {
        return defaultAppUpdater;
    }

    public DefaultAppResourcesCreator getDefaultAppResourceCreator() {
        return defaultAppResourcesCreator;
    }

    public Title getTitleView() {
        return title;
    }

    //null на всякий случай, если Title ещё не создан
    public void setSubTitle(String subTitle) {
        // Does nothing if title has not been built yet.
        if (title != null) {
            title.setSubTitle(subTitle);
        }
    }

    /**
     * Only acts in isSmotreshka mode and when the media app is installed. The choice view is
     * created once and reused. It is not pushed again while already on top, and not pushed at all
     * when the configuration offers no candidate apps.
     */
    public void openDefaultAppChoice() {

        if (LauncherApp.isSmotreshka()) {

            InstalledApplication app = InstalledApplicationsList.mediaapp(this);
            if (app == null) {
                return;
            }

            // Lazily created, so repeated calls keep one view instance and one tag for the
            // top-of-stack check.
            if (defaultAppView == null) {
                defaultAppView = new DefaultAppView();
                defaultAppView.SetActivity(this);
            }

            if (!this.isViewInTop(defaultAppView.getTag())) {

                LauncherApp launcherApp = (LauncherApp) getApplicationContext();
                AppConfiguration appConfiguration = launcherApp.getConfiguration();

                ArrayList<AppConfiguration.PackageDefaultAppData> potentialDefaultApps = appConfiguration.GetDefaultAppsList();
                if (!potentialDefaultApps.isEmpty()) {
                    defaultAppView.SetDefaultAppsList(potentialDefaultApps);
                    addView(defaultAppView);
                }
            }
        }
    }

    public void closeDefaultAppChoice() {

        if (LauncherApp.isSmotreshka()) {
            // Pops the top view only when it is the default-app choice, so calling this at any
            // other time leaves the stack as it is.
            if (defaultAppView != null && this.isViewInTop(defaultAppView.getTag())) {
                removeView();
            }
        }
    }

    //null на всякий случай, если Title ещё не создан
    public void setNewTitle(String newTitle) {
        if (title != null) {
            title.setTitle(newTitle);
        }
    }

    /**
     * Stack changes are posted to the UI thread, where the manager is safe to touch. A null view,
     * or a call before the manager exists, is dropped without error.
     */
    public void addView(IFragmentView view) {
        runOnUiThread(() -> {
            if (viewManager != null && view != null) {
                viewManager.add(view);
            }
        });
    }

    /**
     * Pops the top view on the UI thread; does nothing before the manager exists.
     */
    public void removeView() {
        runOnUiThread(() -> {
            if (viewManager != null) {
                viewManager.remove();
            }
        });
    }

    /**
     * Returns false for an empty or null tag, or before the manager exists, instead of asking the
     * manager.
     */
    public boolean isViewInTop(String viewTag) {
        if (viewManager != null && !TextUtils.isEmpty(viewTag)) {
            return viewManager.isItTop(viewTag);
        }
        return false;
    }

    /**
     * In isSmotreshka mode, shows the install progress view for 8 seconds with the title and
     * subtitle blanked, then pops it and restores the saved texts. Outside that mode, or before
     * title exists, it does nothing.
     */
    private void showAppInstaller() {
        runOnUiThread(() -> {
            if (LauncherApp.isSmotreshka()) {
                if (title == null) {
                    return;
                }
                //save previous title
                String previousTitle = title.getTitle();
                String previousSubtitle = title.getSubTitle();
                //clean the titles
                setNewTitle("");
                setSubTitle("");

                if (appInstallerProgressView == null) {
                    // Created once and reused, so the custom text resource only has to be set on
                    // first use.
                    appInstallerProgressView = new AppInstallerProgressView(this, root);
                    //set my custom title
                    appInstallerProgressView.SetTextResourceId(R.string.subtitle_update_app);
                }
                addView(appInstallerProgressView);

                //close my progress view
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    // The view is popped only if it is still on top after 8000 ms, so a view
                    // pushed over it in the meantime is not removed by mistake; the titles are
                    // restored either way.
                    if (appInstallerProgressView != null && isViewInTop(appInstallerProgressView.getTag())) {
                        removeView();
                    }
                    //recover the previous titles
                    setNewTitle(previousTitle);
                    setSubTitle(previousSubtitle);
                }, 8000);
            }
        });
    }

    /**
     * Builds every periodic task, adds it to the scheduler, starts them all, and then triggers
     * extra one-time runs. Ids 1 to 9 are fixed. Ids 10 and 11 are used only on Lollipop and
     * above, and the configuration task takes the next id after them. For example, on API 19 it
     * gets 9 + 1 = 10, and on API 21 it gets 11 + 1 = 12.
     */
    private void addTasksAndStartAll() {
        LauncherApp globalContext = (LauncherApp) getApplicationContext();
        UpdateTaskSettings settings = new UpdateTaskSettings();

        int lastTaskId;

        Updater launcherUpdater = globalContext.getLauncherUpdater();
        Task launcherTask = new Task.Builder()
                .id(1)
                .name("LAUNCHER_TASK")
                .period(settings.launcherUpdaterIntervalMinutes)
                .offset(settings.launcherUpdaterOffsetMinutes)
                .taskWork(launcherUpdater::checkUpdate)
                .build();

        Updater mediaappUpdater = globalContext.getMediaappUpdater();
        Task mediaappTask = new Task.Builder()
                .id(2)
                .name("MEDIAAPP_TASK")
                .period(settings.mediaappUpdaterIntervalMinutes)
                .offset(settings.mediaappUpdaterOffsetMinutes)
                .taskWork(mediaappUpdater::checkUpdate)
                .build();

        FirmwareUpdater firmwareUpdater = globalContext.getFirmwareUpdater();
        Task firmwareTask = new Task.Builder()
                .id(3)
                .name("FIRMWARE_TASK")
                .period(settings.firmwareUpdaterIntervalMinutes)
                .offset(settings.firmwareUpdaterOffsetMinutes)
                .taskWork(firmwareUpdater::checkUpdate)
                .build();

        Task backgroundsTask = new Task.Builder()
                .id(4)
                .name("BACKGROUNDS_TASK")
                .period(settings.backgroundUpdaterIntervalMinutes)
                .offset(settings.backgroundUpdaterOffsetMinutes)
                .taskWork(background::checkUpdate)
                .build();

        SpeedTestController speedTestController = globalContext.getSpeedTestController();

        Task speedTestsTask = new Task.Builder()
                .id(5)
                .name("SPEED_TESTS")
                .period(settings.speedTestUpdaterIntervalMinutes)
                .offset(settings.speedTestUpdaterOffsetMinutes)
                .taskWork(speedTestController::checkUpdate)
                .build();

        AppFilterController appFilterController = globalContext.getAppFilterController();
        Task updateAppFilterTask = new Task.Builder()
                .id(6)
                .name("APP_FILTER")
                .period(settings.appFilterUpdaterIntervalMinutes)
                .offset(settings.appFilterUpdaterOffsetMinutes)
                .taskWork(() -> appFilterController.updateAppFilter(getApplicationContext()))
                .build();

        GSUpdater googleServiceUpdater = globalContext.getGoogleServiceUpdater();
        // The Google services, app manager and ADB checker tasks reuse the launcher updater's
        // period and offset, so all four run on the same schedule.
        Task googleServiceTask = new Task.Builder()
                .id(7)
                .name("GOOGLE_SERVICE_TASK")
                .period(settings.launcherUpdaterIntervalMinutes)
                .offset(settings.launcherUpdaterOffsetMinutes)
                .taskWork(googleServiceUpdater::checkUpdate)
                .build();

        AppManagerUpdater appManagerUpdater = globalContext.getAppManagerUpdater();
        Task appManagerTask = new Task.Builder()
                .id(8)
                .name("APP_MANAGER_TASK")
                .period(settings.launcherUpdaterIntervalMinutes)
                .offset(settings.launcherUpdaterOffsetMinutes)
                .taskWork(appManagerUpdater::checkUpdate)
                .build();

        ADBChecker adbChecker = globalContext.getAdbChecker();
        Task adbCheckerTask = new Task.Builder()
                .id(9)
                .name("ADB_CHECKER_TASK")
                .period(settings.launcherUpdaterIntervalMinutes)
                .offset(settings.launcherUpdaterOffsetMinutes)
                .taskWork(adbChecker::checkUpdate)
                .build();
        // Records the highest fixed id so the optional configuration task further down does not
        // collide with it.
        lastTaskId = 9;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Updater settingsUpdater = globalContext.getSettingsUpdater();
            Task settingsUpdaterTask = new Task.Builder()
                    .id(10)
                    .name("SETTINGS_UPDATER")
                    .period(settings.settingsUpdaterIntervalMinutes)
                    .offset(settings.settingsUpdaterOffsetMinutes)
                    .taskWork(settingsUpdater::checkUpdate)
                    .build();

            Task settingsAppInstallerTask = new Task.Builder()
                    .id(11)
                    .name("SETTINGS_APP_INSTALLER")
                    .period(settings.settingsAppInstallerIntervalMinutes)
                    .offset(settings.settingsAppInstallerOffsetMinutes)
                    .taskWork(() -> this.handleCommand(Command.UPDATE_SETTINGS))
                    .build();
            lastTaskId = 11;

            scheduler.addTask(settingsUpdaterTask);
            scheduler.addTask(settingsAppInstallerTask);
        }

        // The configuration task only exists in isSmotreshka mode, and its id depends on whether
        // the two settings tasks were added.
        if (LauncherApp.isSmotreshka()) {
            AppConfiguration configuration = globalContext.getConfiguration();
            Task configTask = new Task.Builder()
                    .id(lastTaskId + 1)
                    .name("CONFIGURATION_TASK")
                    .period(settings.configurationUpdaterIntervalMinutes)
                    .offset(settings.configurationUpdaterOffsetMinutes)
                    .taskWork(configuration::checkUpdate)
                    .build();
            scheduler.addTask(configTask);
        }
        scheduler.addTask(updateAppFilterTask);
        scheduler.addTask(launcherTask);
        scheduler.addTask(mediaappTask);
        scheduler.addTask(firmwareTask);
        scheduler.addTask(backgroundsTask);
        scheduler.addTask(speedTestsTask);
        scheduler.addTask(googleServiceTask);
        scheduler.addTask(appManagerTask);
        scheduler.addTask(adbCheckerTask);

        // After the regular schedule starts, the app filter and ADB checker run once right away. A
        // full one-time pass of every task follows 60000 ms later, posted on root.
        scheduler.startAll();
        scheduler.startOneTime(updateAppFilterTask);
        scheduler.startOneTime(adbCheckerTask);
        root.postDelayed(() -> {
            scheduler.startOneTimeAll();
        }, 60000);
    }

    /**
     * Only shown while Title is on top. Unlike the media app and launcher checks, no version
     * comparison happens here; the updater's forced flag alone picks the forced or delay mode.
     */
    private void askUpdateGoogleServices() {
        if (!isViewInTop(Title.class.getName())) {
            return;
        }
        LauncherApp launcherApp = (LauncherApp) getApplication();
        GSUpdater googleServiceUpdater = launcherApp.getGoogleServiceUpdater();

        int askUpdateId = AskUpdate.MODE_GOOGLE_SERVICE_DELAY;
        if (googleServiceUpdater.isForcedUpdate()) {
            askUpdateId = AskUpdate.MODE_GOOGLE_SERVICE_FORCED;
        }

        AskUpdate askUpdate = new AskUpdate(this, askUpdateId, root, askUpdateHelper);
        viewManager.hideAndAdd(askUpdate);
    }

    /**
     * Shows an update dialog only when each guard passes. Title must be on top, and in
     * isSmotreshka mode the native package must be the default app. The updater must know both the
     * minimum and the current version, the media app must be installed, and its version code must
     * be lower than the current one. For example, installed 40 against current 42 opens the
     * dialog, while installed 42 returns without one.
     */
    private void askUpdateMediaApp() {
        if (!isViewInTop(Title.class.getName())) {
            return;
        }
        if (LauncherApp.isSmotreshka() && !DefaultAppUpdater.IsNativePackageDefaultApp()) {
            return;
        }
        LauncherApp launcherApp = (LauncherApp) getApplication();
        Updater updater = launcherApp.getMediaappUpdater();

        if (!updater.hasMinSupportedVersionCode() || !updater.hasCurrentVersion()) {
            return;
        }

        InstalledApplication app = InstalledApplicationsList.mediaapp(this);
        if (app == null) {
            return;
        }

        if (app.versionCode() < updater.currentVersionCode()) {
            int askUpdateId = AskUpdate.MODE_DELAY;
            if (updater.isForcedUpdate()) {
                askUpdateId = AskUpdate.MODE_FORCED;
            }
            AskUpdate askUpdate = new AskUpdate(this, askUpdateId, root, askUpdateHelper);
            viewManager.hideAndAdd(askUpdate);
        }
    }

    /**
     * Same guards and comparison as the media app check, applied to this launcher's own package as
     * the installed app; the isSmotreshka default-app condition is not checked here.
     */
    private void askUpdateLauncher() {
        if (!isViewInTop(Title.class.getName())) {
            return;
        }
        LauncherApp launcherApp = (LauncherApp) getApplication();
        Updater updater = launcherApp.getLauncherUpdater();

        if (!updater.hasMinSupportedVersionCode() || !updater.hasCurrentVersion()) {
            return;
        }

        InstalledApplication launcher = InstalledApplicationsList.app(this, getPackageName());
        if (launcher == null) {
            return;
        }

        if (launcher.versionCode() < updater.currentVersionCode()) {
            int askUpdateId = AskUpdate.MODE_LAUNCHER_DELAY;
            if (updater.isForcedUpdate()) {
                askUpdateId = AskUpdate.MODE_LAUNCHER_FORCED;
            }
            AskUpdate askUpdate = new AskUpdate(this, askUpdateId, root, askUpdateHelper);
            viewManager.hideAndAdd(askUpdate);
        }
    }

    /**
     * The dialog appears only when the firmware updater is ready to update and has a user dialog
     * to show, and the forced flag chooses between the two firmware modes.
     */
    private void askUpdateFirmware() {
        if (!isViewInTop(Title.class.getName())) {
            return;
        }
        LauncherApp launcherApp = (LauncherApp) getApplication();
        FirmwareUpdater updater = launcherApp.getFirmwareUpdater();

        if (!updater.isReadyToUpdate() || !updater.hasUserDialog()) {
            return;
        }

        boolean isForcedUpdate = updater.isForcedUpdate();
        int askUpdateId = isForcedUpdate ? AskUpdate.MODE_FIRMWARE_FORCED : AskUpdate.MODE_FIRMWARE_DELAY;
        AskUpdate askUpdate = new AskUpdate(this, askUpdateId, root, askUpdateHelper);
        viewManager.hideAndAdd(askUpdate);
    }

    /**
     * Called for every app change report from the subscription in onCreate.
     */
    private void uninstallBlacklistApps() {
        LauncherApp launcherApp = (LauncherApp) getApplicationContext();
        launcherApp.getAppFilterController().uninstallAppsFromBlacklist(launcherApp);
    }

    /**
     * Returns false for an empty sub-screen name or when the settings package has no launch
     * intent, so the caller can use its fallback. On success the sub-screen name is passed in the
     * "screen" extra.
     */
    private boolean openSettingsAppWithSubScreen(String subScreen) {
        if (TextUtils.isEmpty(subScreen)) {
            return false;
        }
        Intent settings = getPackageManager().getLaunchIntentForPackage("tv.n3.stb_settings");
        if (settings == null) {
            return false;
        }
        settings.putExtra("screen", subScreen);
        startActivity(settings);
        return true;
    }

    /**
     * Empty actions are ignored. Any exception from startActivity, such as
     * ActivityNotFoundException when nothing handles the action, is caught and printed, so a
     * missing settings screen does not crash the launcher.
     */
    private void launchIntent(String intentAction) {
        if (TextUtils.isEmpty(intentAction)) {
            return;
        }
        try {
            Intent intent = new Intent(intentAction);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Profile attributes are sent once per onCreate. The installed-apps event is sent now and,
     * only if that first send returns true, again every 24 hours (86,400,000 ms), with the first
     * repeat one day later. The Timer runs these repeats on its own background thread until
     * onDestroy cancels it.
     */
    private void sendAppMetricaEvents() {
        YandexAppMetrica.sendEventProfileAttributes(getApplicationContext());

        boolean installedAppsSent = YandexAppMetrica.sendEventInstalledApps(getApplicationContext());
        if (installedAppsSent) {
            installedAppsTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    YandexAppMetrica.sendEventInstalledApps(getApplicationContext());
                }
            };
            long interval = TimeUnit.DAYS.toMillis(1);
            installedAppsTimer.schedule(task, interval, interval);
        }
    }
}

/*
 * Runs the launcher's title screen as an event-driven state machine. It checks the environment
 * against a timestamp URL, then decides whether the media app is installed, must be downloaded, or
 * must be installed, and publishes what the view should show. Transitions are rows of (state,
 * event, next state, handler), and handlers post further events, so control runs from START
 * through CHECK_ENV to LOADING, INSTALL or READY. While started, a watchdog tick, environment
 * check results and app-change reports feed events in. Entering READY subscribes to the updaters
 * so their results can become update prompts, and leaving READY drops those subscriptions.
 */
package tv.sybedor.mediaapp_launcher.title;

import android.content.SharedPreferences;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.UrlQueryParamHelper;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdateHelper;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.envcheck.EnvCheck;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdater;

public class TitleController extends StateMachine<TitleController.State, TitleController.Event> {
    private final static String TIME_SERVER = "http://time-server.example";
    private final static String MEDIAAPP_TIMESTAMP_URL = "/timestamp";
    /**
     * Watchdog tick period. With 15 s ticks and the 30 s threshold below, an environment re-check
     * runs on the first tick more than 30 s after the previous check, so roughly every second or
     * third tick.
     */
    private final static long WD_TIMER_PERIOD_MS = 15*1000;
    private final static long CHECK_ENV_READY_STATE_VALUE_MS = 30*1000;
    /**
     * Number of consecutive check failures that are retried silently before an error view is
     * shown. With 3, the error view appears on the fourth failure in a row.
     */
    private final static int CHECK_ENV_ATTEMPTS = 3;
    /**
     * Delay before each environment check, both at start and between retries after a failed check.
     */
    private final static long CHECK_ENV_STARTED_VALUE_MS = 5*1000;

    /**
     * What the view should display. It is published through viewSubj and is separate from the
     * internal State, since several states show more than one of these.
     */
    public enum ViewState {
        LAUNCHER_START,
        NO_INTERNET,
        NO_SERVICE,
        WRONG_TIME,
        LOADING,
        LOADING_ERROR,
        INSTALL,
        READY
    }

    public enum Event {
        START,
        STOP,

        WD_TIMER,

        START_CHECK_ENV,
        ENV_CHECK_OK,
        ENV_CHECK_ERROR,

        PRESS_SUBTITLE,
        PRESS_ALL_APPLICATIONS,

        TO_READY_STATE,
        TO_INSTALL_STATE,
        TO_LOADING_STATE,
        TO_CHECK_ENV_STATE,

        MEDIAAPP_UPDATER,
        LAUNCHER_UPDATER,
        FIRMWARE_UPDATER,
        GOOGLE_SERVICE_UPDATER,
        APP_MANAGER_UPDATER,

        MEDIAAPP_UPDATER_UNCHECKED,
        MEDIAAPP_UPDATER_OK,
        MEDIAAPP_UPDATER_ERROR,

        MEDIAAPP_CHANGED,

        VIEW_DID_SHOW,
        PRESS_MENU_BUT
    }

    public enum State {
        IDLE,
        CHECK_ENV,
        LOADING,
        LOADING_ERROR,
        INSTALL,
        READY,
        PAUSE
    }

    /**
     * Wall-clock time of the last environment check start, read by the watchdog handler. It starts
     * at 0, so the first watchdog tick before any check sees a huge gap.
     */
    private long lastCheckTime = 0;
    /**
     * Consecutive environment check failures. It is raised by errorHandler and reset to 0 only
     * when a check succeeds.
     */
    private int envCheckErrorCount = 0;

    private LauncherApp launcherApp;
    private MainActivity activity;
    private AskUpdateHelper askUpdateHelper;
    private UrlQueryParamHelper queryParamHelper;
    /**
     * Because it is a BehaviorSubject, a view that subscribes late still receives the latest view
     * state at once.
     */
    private BehaviorSubject<TitleController.ViewState> viewSubj;
    /**
     * Replaced at the start of each loading and completed when loading finishes. A subscriber
     * obtained earlier stays on the old subject.
     */
    private BehaviorSubject<Integer> loadingSubj;
    private Router router;

    private EnvCheck envCheck;
    private Updater mediaappUpdater;
    private final Updater launcherUpdater;
    private final FirmwareUpdater firmwareUpdater;
    private GSUpdater googleServiceUpdater;
    private AppManagerUpdater appManagerUpdater;
    private SharedPreferences preferences;
    private final AppUpdateReceiver appUpdateReceiver;

    private Disposable envCheckDisp;
    private Disposable timerDisp;
    private Disposable appLoadingDisp;
    private Disposable loadingProgressDisp;
    private Disposable mediaappUpdaterDisp;
    private Disposable launcherUpdaterDisp;
    private Disposable firmwareUpdaterDisp;
    private Disposable googleServiceUpdaterDisp;
    private Disposable appManagerUpdaterDisp;
    private Disposable mediaappDisp;


    /**
     * Used only by the serverless transition table, where START jumps straight to READY.
     */
    private final IEventHandler<Event> readyStateWithoutServerHandler = event -> {
        viewSubj.onNext(ViewState.READY);
    };

    /**
     * Shows the start screen and schedules the first environment check 5 s later. It is reused to
     * restart checking from LOADING_ERROR and READY.
     */
    private final IEventHandler<Event> startControllerHandler = event -> {
        viewSubj.onNext(ViewState.LAUNCHER_START);
        postEventDelayed(Event.START_CHECK_ENV, CHECK_ENV_STARTED_VALUE_MS);
    };

    private final IEventHandler<Event> envCheckHandler = event -> {
        checkEnvironment();
    };

    /**
     * Handles a successful environment check. It stores the server timestamp as the first-launch
     * time, then picks the next step: hand off to startup behaviour if the media app is installed,
     * go to INSTALL if a downloaded version is already present, otherwise start loading it.
     */
    private final IEventHandler<Event> mediaappCheckHandler = event -> {
        envCheckErrorCount = 0;                         //обнуляем счетчик ошибок проверки серверного времени
        long timestamp = (long) this.envCheck.timestamp();
        queryParamHelper.updateFirstLaunchTime(preferences, timestamp);

        // In this flavour, a missing media app resets the default launcher package and asks the
        // configuration to check for an update before the branch below runs.
        if (LauncherApp.isSmotreshka() && InstalledApplicationsList.mediaapp(launcherApp) == null) {
            activity.getDefaultAppUpdater().ResetToNativeLauncherPackageId();
            launcherApp.getConfiguration().checkUpdate();
        }

        if (isMediaappInstalled()) {
            // No transition event is posted on this branch, so the state stays CHECK_ENV here.
            launcherApp.getStartupBehavior().process(activity);
        } else if (mediaappUpdater.hasCurrentVersion()) {
            viewSubj.onNext(ViewState.INSTALL);
            postEvent(Event.TO_INSTALL_STATE);
        } else {
            viewSubj.onNext(ViewState.LOADING);    //показываем загрузку и стартуем загрузкик медиаапп
            postEvent(Event.TO_LOADING_STATE);
        }
    };

    private final IEventHandler<Event> showMediaappHandler = event -> {
        router.putCommand(Command.MEDIAAPP);
    };

    private final IEventHandler<Event> allApplicationsHandler = event -> {
        router.putCommand(Command.ALL_APPLICATIONS);
    };

    /**
     * The next check is scheduled before counting, so retries continue every 5 s even after the
     * error view is shown. Trace: counts 0, 1 and 2 each increment and return quietly; at 3 the
     * result code selects the error view. Any other result code leaves the view unchanged.
     */
    private final IEventHandler<Event> errorHandler = event -> {
        postEventDelayed(Event.START_CHECK_ENV, CHECK_ENV_STARTED_VALUE_MS);

        if (envCheckErrorCount < CHECK_ENV_ATTEMPTS) {
            envCheckErrorCount++;
            return;
        }
        int result = this.envCheck.result();
        switch (result) {
            case EnvCheck.RESULT_ERROR_NO_INTERNET:
                viewSubj.onNext(ViewState.NO_INTERNET);
                break;
            case EnvCheck.RESULT_ERROR_WRONG_TIME:
                viewSubj.onNext(ViewState.WRONG_TIME);
                break;
            case EnvCheck.RESULT_ERROR_NO_SERVICE:
                viewSubj.onNext(ViewState.NO_SERVICE);
                break;
        }
    };

    /**
     * The subtitle button acts on the last check result: it opens network or time settings, or for
     * a service error shows the start screen and restarts checking.
     */
    private final IEventHandler<Event> fixErrorHandler = event -> {
        int result = this.envCheck.result();
        switch (result) {
            case EnvCheck.RESULT_ERROR_NO_INTERNET:
                router.putCommand(Command.NETWORK_SETTINGS);
                break;
            case EnvCheck.RESULT_ERROR_WRONG_TIME:
                router.putCommand(Command.TIME_SETTINGS);
                break;
            case EnvCheck.RESULT_ERROR_NO_SERVICE:
                viewSubj.onNext(ViewState.LAUNCHER_START);
                // Dropping any pending check first leaves only the new delayed one queued, so
                // pressing repeatedly does not stack up checks.
                removeEvents(Event.START_CHECK_ENV);
                postEventDelayed(Event.START_CHECK_ENV, CHECK_ENV_STARTED_VALUE_MS);
                break;
        }
    };


    /**
     * Each updater handler asks the helper whether a prompt is due. For media app and launcher
     * prompts it refreshes the media app query parameters first, so the prompt screen reads
     * current values.
     */
    private final IEventHandler<Event> mediaappUpdaterHandler = event -> {
        if (askUpdateHelper.needUpdateMediaapp()) {
            queryParamHelper.updateMediaappParameters(launcherApp);
            router.putCommand(Command.ASK_UPDATE_MEDIAAPP);
        }
    };

    private final IEventHandler<Event> launcherUpdaterHandler = event -> {
        if (askUpdateHelper.needUpdateLauncher()) {
            queryParamHelper.updateMediaappParameters(launcherApp);
            router.putCommand(Command.ASK_UPDATE_LAUNCHER);
        }
    };

    private final IEventHandler<Event> firmwareUpdaterHandler = event -> {
        if (askUpdateHelper.needUpdateFirmware()) {
            queryParamHelper.updateFirmwareParameters(launcherApp);
            router.putCommand(Command.ASK_UPDATE_FIRMWARE);
        }
    };

    /**
     * Nothing is done unless the blocking readiness query says an update is ready. Only then is
     * the helper asked whether to prompt.
     */
    private final IEventHandler<Event> googleServiceUpdaterHandler = event -> {
        if (!googleServiceUpdater.isReadyToUpdateBlocking())
            return;

        if (askUpdateHelper.needUpdateGoogleServices())
            router.putCommand(Command.ASK_UPDATE_GOOGLE_SERVICES);
    };

    /**
     * Unlike the other updaters, this one routes straight to the update command without asking the
     * helper.
     */
    private final IEventHandler<Event> appManagerUpdaterHandler = event -> {
        if (!appManagerUpdater.isReadyToUpdateBlocking())
            return;

        router.putCommand(Command.UPDATE_APP_MANAGER);
    };


    /**
     * A dt of zero or less means the clock went back or no time has passed. The baseline is then
     * reset instead of checking, so a clock jump cannot block re-checks for long.
     */
    private final IEventHandler<Event> wdTimerHandler = event -> {
        long dt = System.currentTimeMillis() - lastCheckTime;
        if (dt <= 0)
            lastCheckTime = System.currentTimeMillis();
        else if (dt > CHECK_ENV_READY_STATE_VALUE_MS) {
            checkEnvironment();
        }
    };

    /**
     * Entered when CHECK_ENV moves to LOADING. The updater result is reset, both subscriptions are
     * replaced, and only then is the check started, so no emission from this check arrives before
     * someone is listening.
     */
    private final IEventHandler<Event> startLoadingHandler = event -> {
        // a new loading reports its progress anew: the last one's subject has completed
        loadingSubj = BehaviorSubject.create();
        viewSubj.onNext(ViewState.LOADING);
        mediaappUpdater.resetResult();

        unsubscribe(appLoadingDisp);
        appLoadingDisp = mediaappUpdater.getResult()
            .map(result -> {
                // NEW_VERSION maps to OK, internet or signature failure maps to ERROR, and
                // anything else maps to UNCHECKED. The table defines no LOADING entry for
                // UNCHECKED.
                switch (result) {
                    case Updater.UPDATE_RESULT_NEW_VERSION:
                        return Event.MEDIAAPP_UPDATER_OK;
                    case Updater.UPDATE_RESULT_INTERNET_FAILURE:
                    case Updater.UPDATE_RESULT_SIGNATURE_FAILURE:
                        return Event.MEDIAAPP_UPDATER_ERROR;
                    default:
                        return Event.MEDIAAPP_UPDATER_UNCHECKED;
                }
            })
            .subscribe(this::postEvent, err -> {}, () -> {});

        unsubscribe(loadingProgressDisp);
        // Progress is sampled every 500 ms on the computation scheduler and delivered on the main
        // thread, so the view gets at most two updates a second.
        loadingProgressDisp = mediaappUpdater.getProgress()
            .sample(500, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(progress -> loadingSubj.onNext(progress));

        mediaappUpdater.checkUpdate();
    };

    /**
     * Runs on the LOADING to INSTALL transition. It stops both loading subscriptions and completes
     * the progress subject, which is why the next loading creates a new one.
     */
    private final IEventHandler<Event> finishLoadingHandler = event -> {
        unsubscribe(appLoadingDisp);
        unsubscribe(loadingProgressDisp);
        loadingSubj.onComplete();
    };

    /**
     * A successful result alone is not enough: the move to INSTALL happens only if the updater
     * reports a current version present.
     */
    private final IEventHandler<Event> loadingProgressHandler = event -> {
        if (mediaappUpdater.hasCurrentVersion()) {
            viewSubj.onNext(ViewState.INSTALL);
            postEvent(Event.TO_INSTALL_STATE);
        }
    };

    private final IEventHandler<Event> loadingErrorHandler = event -> {
        viewSubj.onNext(ViewState.LOADING_ERROR);
    };


    /**
     * The install command is routed only when a downloaded version exists. Otherwise the press
     * does nothing.
     */
    private final IEventHandler<Event> startInstallingHandler = event -> {
        if (mediaappUpdater.hasCurrentVersion())
            router.putCommand(Command.INSTALL_MEDIAAPP);
    };

    /**
     * In INSTALL, this check runs on app-change reports and the installTimerHandler below runs on
     * watchdog ticks. Whichever sees the app first moves to READY through setReadyState.
     */
    private final IEventHandler<Event> checkMediaappHandler = event -> {
        if (isMediaappInstalled())
            setReadyState();
    };
    private final IEventHandler<Event> loadingTimerHandler = event -> {
    };

    private final IEventHandler<Event> installTimerHandler = event -> {
        if (isMediaappInstalled())
            setReadyState();
    };


    /**
     * In READY, removal of the media app restarts the whole flow from the environment check.
     */
    private final IEventHandler<Event> recheckMediaappHandler = event -> {
        if (!isMediaappInstalled())
            postEvent(Event.TO_CHECK_ENV_STATE);
    };

    /**
     * Runs all five updater checks in turn when the view appears, so prompts that came due while
     * it was hidden are raised now. The google-services and app-manager checks block on their
     * readiness queries.
     */
    private final IEventHandler<Event> viewDidShowHandler = event -> {
        mediaappUpdaterHandler.handleEvent(event);
        launcherUpdaterHandler.handleEvent(event);
        firmwareUpdaterHandler.handleEvent(event);
        googleServiceUpdaterHandler.handleEvent(event);
        appManagerUpdaterHandler.handleEvent(event);
    };

    public TitleController(MainActivity activity, AskUpdateHelper askUpdateHelper) {
        this.launcherApp = (LauncherApp)activity.getApplicationContext();
        this.activity = activity;
        this.askUpdateHelper = askUpdateHelper;
        this.queryParamHelper = launcherApp.getQueryParamHelper();
        this.viewSubj = BehaviorSubject.create();
        this.loadingSubj = BehaviorSubject.create();
        this.router = launcherApp.getRouter();
        // The environment checker is given the time server base plus the timestamp path.
        this.envCheck = new EnvCheck(activity.getApplicationContext(), TIME_SERVER + MEDIAAPP_TIMESTAMP_URL);
        this.mediaappUpdater = launcherApp.getMediaappUpdater();
        this.launcherUpdater = launcherApp.getLauncherUpdater();
        this.firmwareUpdater = launcherApp.getFirmwareUpdater();
        this.googleServiceUpdater = launcherApp.getGoogleServiceUpdater();
        this.appManagerUpdater = launcherApp.getAppManagerUpdater();
        this.preferences = launcherApp.getPreferences();
        this.appUpdateReceiver = launcherApp.getAppUpdateReceiver();
        this.lastCheckTime = 0;
        // Only the server-based table is registered here. The machine then waits in IDLE until
        // start posts START.
        initStateMachineWithServer();
        setCurrentState(State.IDLE);
    }

    /**
     * Publishes READY before posting the transition, so the view changes even if the state change
     * is handled later.
     */
    public void setReadyState() {
        viewSubj.onNext(ViewState.READY);
        postEvent(Event.TO_READY_STATE);
    }

    @Override
    public void start() {
        super.start();
        postEvent(Event.START);
        // Check results go straight to handleEvent rather than through postEvent. Any result other
        // than RESULT_ALL_OK counts as an error, and stream errors and completion are ignored.
        envCheckDisp = envCheck.getResult()
            .map(result -> result == EnvCheck.RESULT_ALL_OK ? Event.ENV_CHECK_OK : Event.ENV_CHECK_ERROR)
            .subscribe(this::handleEvent, err -> {}, () -> {});

        // Observable.interval emits on RxJava's computation scheduler. Each tick becomes a
        // WD_TIMER event, which is posted to the machine.
        timerDisp = Observable.interval(WD_TIMER_PERIOD_MS, TimeUnit.MILLISECONDS)
            .map(o -> Event.WD_TIMER)
            .subscribe(this::postEvent, err -> {}, () -> {});

        // Every app-change report becomes a MEDIAAPP_CHANGED event whatever its content. Only
        // INSTALL and READY handle it.
        mediaappDisp = appUpdateReceiver.getChanges()
            .subscribe(report -> postEvent(Event.MEDIAAPP_CHANGED), err -> {}, () -> {});
    }

    @Override
    public void stop() {
        super.stop();
        postEvent(Event.STOP);
        // Only the three subscriptions opened in start are disposed here. Updater subscriptions
        // follow READY through stateChanged.
        unsubscribe(envCheckDisp);
        unsubscribe(timerDisp);
        unsubscribe(mediaappDisp);
    }

    @Override
    public void stateChanged(State prevState, State currState) {
        // Updater results matter only in READY. Any change to another state disposes the five
        // updater subscriptions, so no update prompt is routed during checking, loading or
        // installing.
        if (currState == State.READY) {
            subscribeToUpdaters();
        }
        else {
            unsubscribeFromUpdaters();
        }
    }

    public Observable<ViewState> getViewState() {
        return viewSubj;
    }

    /**
     * Returns whichever loading subject is current at call time, so callers should subscribe again
     * after a new loading starts.
     */
    public Observable<Integer> getLoadingProgress() {
        return loadingSubj;
    }

    public void pressSubTitle() {
        postEvent(Event.PRESS_SUBTITLE);
    }

    public void pressAllApplications() {
        postEvent(Event.PRESS_ALL_APPLICATIONS);
    }

    public void viewDidShow() {
        postEvent(Event.VIEW_DID_SHOW);
    }

    /**
     * Table for running without the environment check: START goes directly to READY, and there the
     * buttons route commands and STOP returns to IDLE.
     */
    private void initStateMachineWithoutServer() {
        addState(State.IDLE,            Event.START,                    State.READY,        readyStateWithoutServerHandler       );
        addState(State.READY,           Event.PRESS_SUBTITLE,           State.READY,        showMediaappHandler                   );
        addState(State.READY,           Event.PRESS_ALL_APPLICATIONS,   State.READY,        allApplicationsHandler                );
        addState(State.READY,           Event.STOP,                     State.IDLE,         null                                );
    }

    private void initStateMachineWithServer() {
        addState(State.IDLE,            Event.START,                    State.CHECK_ENV,    startControllerHandler              );

        // In CHECK_ENV every handled event, except the three TO_ transitions, keeps the state. The
        // machine leaves only when a handler posts one of those transitions.
        addState(State.CHECK_ENV,       Event.START_CHECK_ENV,          State.CHECK_ENV,    envCheckHandler                     );
        addState(State.CHECK_ENV,       Event.ENV_CHECK_OK,             State.CHECK_ENV,    mediaappCheckHandler                );
        addState(State.CHECK_ENV,       Event.ENV_CHECK_ERROR,          State.CHECK_ENV,    errorHandler                        );
        addState(State.CHECK_ENV,       Event.WD_TIMER,                 State.CHECK_ENV,    wdTimerHandler                      );
        addState(State.CHECK_ENV,       Event.PRESS_SUBTITLE,           State.CHECK_ENV,    fixErrorHandler                     );
        addState(State.CHECK_ENV,       Event.PRESS_ALL_APPLICATIONS,   State.CHECK_ENV,    allApplicationsHandler              );
        addState(State.CHECK_ENV,       Event.TO_READY_STATE,           State.READY,        null                                );
        addState(State.CHECK_ENV,       Event.TO_INSTALL_STATE,         State.INSTALL,      null                                );
        addState(State.CHECK_ENV,       Event.TO_LOADING_STATE,         State.LOADING,      startLoadingHandler                 );

        addState(State.LOADING,         Event.WD_TIMER,                 State.LOADING,      loadingTimerHandler                 );
        addState(State.LOADING,         Event.MEDIAAPP_UPDATER_OK,      State.LOADING,      loadingProgressHandler              );
        addState(State.LOADING,         Event.MEDIAAPP_UPDATER_ERROR,   State.LOADING_ERROR,loadingErrorHandler                 );
        addState(State.LOADING,         Event.TO_INSTALL_STATE,         State.INSTALL,      finishLoadingHandler                );

        addState(State.LOADING_ERROR,   Event.PRESS_SUBTITLE,           State.CHECK_ENV,    startControllerHandler              );
        addState(State.LOADING_ERROR,   Event.PRESS_ALL_APPLICATIONS,   State.LOADING_ERROR,allApplicationsHandler              );

        addState(State.INSTALL,         Event.PRESS_SUBTITLE,           State.INSTALL,      startInstallingHandler              );
        addState(State.INSTALL,         Event.PRESS_ALL_APPLICATIONS,   State.INSTALL,      allApplicationsHandler              );
        addState(State.INSTALL,         Event.WD_TIMER,                 State.INSTALL,      installTimerHandler                 );
        addState(State.INSTALL,         Event.MEDIAAPP_CHANGED,         State.INSTALL,      checkMediaappHandler                );
        addState(State.INSTALL,         Event.TO_READY_STATE,           State.READY,        null                                );

        addState(State.READY,           Event.PRESS_SUBTITLE,           State.READY,        showMediaappHandler                 );
        addState(State.READY,           Event.PRESS_ALL_APPLICATIONS,   State.READY,        allApplicationsHandler              );
        addState(State.READY,           Event.WD_TIMER,                 State.READY,        wdTimerHandler                      );
        addState(State.READY,           Event.MEDIAAPP_UPDATER,         State.READY,        mediaappUpdaterHandler              );
        addState(State.READY,           Event.LAUNCHER_UPDATER,         State.READY,        launcherUpdaterHandler              );
        addState(State.READY,           Event.FIRMWARE_UPDATER,         State.READY,        firmwareUpdaterHandler              );
        addState(State.READY,           Event.GOOGLE_SERVICE_UPDATER,   State.READY,        googleServiceUpdaterHandler         );
        addState(State.READY,           Event.APP_MANAGER_UPDATER,      State.READY,        appManagerUpdaterHandler            );
        // A failed re-check while ready returns to CHECK_ENV through errorHandler, so the same
        // silent-retry counting applies.
        addState(State.READY,           Event.ENV_CHECK_ERROR,          State.CHECK_ENV,    errorHandler                        );
        addState(State.READY,           Event.MEDIAAPP_CHANGED,         State.READY,        recheckMediaappHandler              );
        addState(State.READY,           Event.TO_CHECK_ENV_STATE,State.CHECK_ENV,    startControllerHandler              );
        addState(State.READY,           Event.VIEW_DID_SHOW,            State.READY,        viewDidShowHandler                  );
    }

    private boolean isMediaappInstalled() {
        return InstalledApplicationsList.mediaapp(launcherApp) != null;
    }

    private void unsubscribeFromUpdaters() {
        unsubscribe(mediaappUpdaterDisp);
        unsubscribe(launcherUpdaterDisp);
        unsubscribe(firmwareUpdaterDisp);
        unsubscribe(googleServiceUpdaterDisp);
        unsubscribe(appManagerUpdaterDisp);
    }

    /**
     * Each subscription ignores the emitted value and only posts the matching event, whose handler
     * then queries the updater or helper for the actual decision.
     */
    private void subscribeToUpdaters() {
        mediaappUpdaterDisp = mediaappUpdater.getResult()
            .subscribe(result -> postEvent(Event.MEDIAAPP_UPDATER), err -> {}, () -> {});

        launcherUpdaterDisp = launcherUpdater.getResult()
            .subscribe(result -> postEvent(Event.LAUNCHER_UPDATER), err -> {}, () -> {});


        firmwareUpdaterDisp = firmwareUpdater.getResult()
                .subscribe(result -> postEvent(Event.FIRMWARE_UPDATER), err -> {}, () -> {});

        googleServiceUpdaterDisp = googleServiceUpdater.isReadyToUpdate()
                .subscribe(result -> postEvent(Event.GOOGLE_SERVICE_UPDATER), err -> {}, () -> {});

        appManagerUpdaterDisp = appManagerUpdater.isReadyToUpdate()
                .subscribe(result -> postEvent(Event.APP_MANAGER_UPDATER), err -> {}, () -> {});
    }

    /**
     * Null-safe, and skips subscriptions already disposed, so it can be called before a
     * subscription has ever been created.
     */
    private void unsubscribe(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Records the start time before the check runs, so the watchdog measures from when the last
     * check began.
     */
    private void checkEnvironment() {
        lastCheckTime = System.currentTimeMillis();
        envCheck.check();
    }
}

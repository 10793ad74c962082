/*
 * Runs network diagnostics group by group and publishes each group's outcome to the UI. Test
 * definitions come from ITestsCache, which updateParameters refills from ITestsLoader on an IO
 * thread. measureAll walks every cached group, hands each test to SpeedTester and reduces each
 * result to at most one failed check per test. Outcomes are not returned by measureAll but pushed
 * into a shared PublishSubject, which does not replay, so a screen must subscribe through
 * getReportByGroup before measureAll starts.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;
import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class SpeedTestController {

    private final String TAG = getClass().getName();
    private final ITestsLoader loader;
    private final ITestsCache cache;
    private final SpeedTester speedTester;
    /**
     * Shared by measureAll and every getReportByGroup subscriber; reports published while nobody
     * is subscribed are lost.
     */
    private final PublishSubject<Report> eventBus;
    private final LogCallback logger;
    /**
     * Raised while an updateParameters subscription runs, so checkUpdate does not start a second
     * load in parallel.
     */
    private boolean isUpdatingParameters;

    /**
     * One status update for a group. showProgressBar true means measuring has started. False means
     * it has finished, and failedChecks is then empty when nothing failed or the group has no
     * tests.
     */
    public class Report {
        public final boolean showProgressBar;
        public final String group;
        public final List<Check> failedChecks;

        public Report(boolean showProgressBar, String group, List<Check> failedChecks) {
            this.showProgressBar = showProgressBar;
            this.group = group;
            this.failedChecks = failedChecks;
        }
    }

    public SpeedTestController(
            ITestsLoader loader,
            ITestsCache cache,
            SpeedTester speedTester
    ) {
        this.loader = loader;
        this.cache = cache;
        this.speedTester = speedTester;
        this.eventBus = PublishSubject.create();
        this.logger = msg -> {
        };
    }

    private void logMessage(String msg) {
        Log.d(TAG, msg);
    }

    public void checkUpdate() {
        if (isUpdatingParameters)
            return; // ignore this update request
        String cacheVer = "";
        if (TextUtils.isEmpty(cacheVer))
            return;

        updateParameters()
                .subscribe(
                        () -> {
                        }, err -> {
                        });
    }

    /**
     * Nothing runs until subscription. The value returned inside the callable is ignored, and
     * exceptions from the loader or the cache arrive as onError. The flag is cleared after either
     * completion or error.
     */
    public Completable updateParameters() {
        return Completable.fromCallable(() -> {
            String loadedJson = loader.loadParameters();
            cache.put(loadedJson);
            return Completable.complete();
        })
                .doOnSubscribe(disp -> isUpdatingParameters = true)
                .doAfterTerminate(() -> isUpdatingParameters = false)
                .subscribeOn(Schedulers.io());
    }

    public Observable<Report> getReportByGroup(String group) {
        return eventBus.filter(rep -> rep.group.equals(group))
                .compose(ioToUiObsTransform());
    }

    public List<TestGroup> getTestGroup() {
        return cache.getAllGroups();
    }

    /**
     * Emits no items and only completes after every group has been measured; outcomes travel
     * through the report stream. Every group gets its progress report before measuring starts, so
     * all screens show progress before the groups run one after another.
     */
    public Observable<Boolean> measureAll() {
        return Observable.<Boolean>create(emitter -> {
            List<TestGroup> groups = cache.getAllGroups();
            for (TestGroup group : groups) {
                eventBus.onNext(new Report(true, group.getId(), Collections.emptyList()));
            }
            for (TestGroup group : groups) {
                String groupId = group.getId();
                // A group without an id still gets the progress report, but it is not measured and
                // gets no final report.
                if (groupId == null || groupId.isEmpty()) {
                    continue;
                }
                logger.onLog("---------- start tests of group: " + groupId);
                measureParameters(emitter, groupId);
                logger.onLog("------------------- stop ");
            }
            emitter.onComplete();
        }).compose(ioToUiObsTransform());
    }

    /**
     * Runs the group's tests in cache order and publishes one final report. If the subscriber
     * disposes between tests, the method returns early and that group gets no final report.
     */
    private void measureParameters(ObservableEmitter<Boolean> emitter, String groupId) {
        if (groupId == null || groupId.isEmpty())
            return;
        List<TestParameters> tests = cache.getTestsByGroup(groupId);
        if (tests.isEmpty()) {
            eventBus.onNext(new Report(false, groupId, Collections.emptyList()));
            return;
        }
        List<Check> failedChecks = new ArrayList<>();
        for (TestParameters params : tests) {
            if (emitter.isDisposed()) // тест больше не нужен
                return;
            TestResult result = null;
            String resource = params.getResource();
            long timeLimit = params.getTimeLimit();
            final int attempts = params.getAttempts();
            switch (params.getType()) {
                case DNS_RESOLVE:
                    logger.onLog("== dns ==");
                    // emitter::isDisposed acts as the IInterrupt, so a running measurement stops
                    // at its next poll once the subscriber is gone.
                    result = speedTester.measureResolveTime(resource, timeLimit, attempts, emitter::isDisposed);
                    break;
                case TCP_CONNECT:
                    logger.onLog("== connect ==");
                    result = speedTester.measureConnectionTime(resource, timeLimit, attempts, emitter::isDisposed);
                    break;
                case DOWNLOAD_SPEED:
                    logger.onLog("== download speed ==");
                    long chunkSize = params.getChunkSize();
                    long numChunks = params.getNumChunks();
                    result = speedTester.measureDownloadSpeed(resource, timeLimit, attempts, chunkSize, numChunks, emitter::isDisposed);
                    break;
                // Any other type leaves result null, so that test adds nothing to failedChecks.
                default:
                    break;
            }
            if (result != null) {
                logger.onLog("result: " + result);
                // At most one check per test is added: the first matching error, otherwise the
                // first matching warning. Example: if error checks with priorities 2 and 1 both
                // match, only the priority-1 error is added and the warnings are not used.
                Check firstError = applyChecks(result, params.getCheckList(), Check.SeverityLevel.ERROR);
                if (firstError != null)
                    failedChecks.add(firstError);
                Check firstWarn = applyChecks(result, params.getCheckList(), Check.SeverityLevel.WARNING);
                if (firstError == null && firstWarn != null) // error check имеет приоритет над warning check
                    failedChecks.add(firstWarn);
            }
        }
        eventBus.onNext(new Report(false, groupId, failedChecks));
    }

    private <T> ObservableTransformer<T, T> ioToUiObsTransform() {
        return upstream -> upstream
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns the first check of the given level whose apply returns true, trying them in
     * ascending priority, or null when none matches or the list is null or empty.
     */
    private Check applyChecks(TestResult result, List<Check> checkList, Check.SeverityLevel severityLevel) {
        if (checkList == null || checkList.isEmpty())
            return null;
        List<Check> filteredSortedChecks = filterAndSort(checkList, severityLevel);
        if (filteredSortedChecks.isEmpty())
            return null;
        for (Check check : filteredSortedChecks) {
            if (check.apply(result))
                return check;
        }
        return null;
    }

    private List<Check> filterAndSort(List<Check> checkList, Check.SeverityLevel severityLevel) {
        List<Check> filteredChecks = new ArrayList<>();
        for (Check check : checkList) {
            if (check.getLevel().equals(severityLevel))
                filteredChecks.add(check);
        }
        // A lower priority value is tried first. Collections.sort is stable, so checks with equal
        // priority keep their list order.
        Collections.sort(filteredChecks, (ch1, ch2) -> ch1.getPriority() - ch2.getPriority());
        return filteredChecks;
    }
}

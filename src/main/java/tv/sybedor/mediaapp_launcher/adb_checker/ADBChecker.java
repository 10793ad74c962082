/*
 * Decides whether ADB should be on for this device by checking a signed version file and MAC
 * filter lists, then writes the outcome to system settings. checkUpdate runs updateTask on a
 * background AsyncTask unless one is already running, using the synchronized state field as the
 * guard. Each Result goes to a BehaviorSubject, so getResult subscribers see the latest value,
 * which is NOT_READY while a check is in progress. updateTask verifies and parses the version
 * file, picks the entry for this model and firmware, and checks the MAC addresses. It enables ADB
 * only if every step passes and disables it otherwise.
 */
package tv.sybedor.mediaapp_launcher.adb_checker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.mediaapp_launcher.common.BaseSignatureChecker;
import tv.sybedor.mediaapp_launcher.common.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.mediaapp_launcher.common.MacChecker;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;
import tv.sybedor.mediaapp_launcher.common.MacInfo;

public class ADBChecker {

    public static final String COMPONENT = "ADB Checker";

    private final Context context;
    private final IAssetLoader assetLoader;
    private final IBaseLoader loader;
    private final ADBCheckerSettings settings;
    private final LogCallback logger;
    private final MacFilterLoader macFilterLoader;

    private static final int STATE_IDLE = 1;
    private static final int STATE_CHECKING = STATE_IDLE + 1;
    /**
     * Starts at 0, which is neither constant. checkUpdate still treats it as idle because it
     * compares only against STATE_CHECKING.
     */
    private int state;

    private BehaviorSubject<Result> resultSubj;

    public ADBChecker(Context context, IAssetLoader assetLoader, IBaseLoader loader, ADBCheckerSettings settings, OkHttpClient client) {
        this.context = context;
        this.assetLoader = assetLoader;
        this.loader = loader;
        this.settings = settings;
        // This logger does nothing; only the MacChecker logger built in updateTask writes to
        // ScreenLog.
        logger = msg -> {};
        resultSubj = BehaviorSubject.create();
        // Seeded so that a subscriber arriving before any check finishes receives NOT_READY at
        // once.
        resultSubj.onNext(Result.NOT_READY);
        macFilterLoader = new MacFilterLoader(client, "lifestream:android_stb_launcher");
        macFilterLoader.setQueryDecorator(new MacFilterLoader.QueryDecorator() {
            @Override
            public String addParameters(String url) {
                return UrlQueryParameters.addQuery(url);
            }

            @Override
            public void setFreeSpace(String freeSpace) {
                UrlQueryParameters.setStorageFreeSpace(freeSpace);
            }
        });
    }

    public Observable<Result> getResult() {
        return resultSubj;
    }

    /**
     * The state test and set happen under one lock, so two concurrent callers cannot both start a
     * task. The loser gets false and nothing is started.
     */
    public boolean checkUpdate() {
        synchronized (this) {
            if (state == STATE_CHECKING) {
                return false;
            }
            state = STATE_CHECKING;
        }
        resultSubj.onNext(Result.NOT_READY);
        new CheckUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    private class CheckUpdate extends AsyncTask<String, String, Result> {

        @Override
        protected Result doInBackground(String... params) {
            return updateTask();
        }

        @Override
        protected void onPostExecute(Result result) {
            logger.onLog("final result: " + result.toString());
            resultSubj.onNext(result);
            // Runs after the result is published, on the main thread where AsyncTask delivers
            // onPostExecute, so the next checkUpdate can start.
            synchronized (ADBChecker.this) {
                state = STATE_IDLE;
            }
        }
    }

    /**
     * An unrecognised model returns SUCCESS without touching ADB settings. Every failure path
     * calls disableADB before returning. ADB is enabled only after the signature, parse,
     * model/firmware match and MAC check have all passed.
     */
    public Result updateTask() {
        if (KnownDevices.getModel() == KnownDevices.Model.UNKNOWN) {
            return Result.SUCCESS;
        }

        byte[] publicKey = assetLoader.getByteData(settings.publicKeyName);

        logger.onLog("download version file: " + settings.versionFileUrl);

        BaseSignatureChecker sigChecker = new BaseSignatureChecker.Builder()
                .loader(loader)
                .signedFileUrl(settings.versionFileUrl)
                .publicKey(publicKey)
                .build();

        boolean isSignatureValid = sigChecker.isSignatureValid();
        logger.onLog("is signature valid: " + isSignatureValid);

        if (!isSignatureValid) {
            disableADB();
            return Result.SIGNATURE_NOT_VALID;
        }

        logger.onLog("parse version file");
        List<ADBCheckItem> list = ADBCheckFileParser.createFromJson(sigChecker.getDownloadedData());

        logger.onLog("version file content: " + list);

        if (list.isEmpty()) {
            disableADB();
            return Result.EMPTY_VERSION_FILE;
        }

        ADBCheckerInspector inspector = new ADBCheckerInspector(list, settings, KnownDevices.getModel().toString(), KnownDevices.getFirmwareVersion());
        Result result = inspector.check();
        logger.onLog("check version file: " + result);

        // check returns only SUCCESS or UPDATES_NOT_FOUND_IN_LIST, so any non-success is reported
        // as the latter.
        if (result != Result.SUCCESS) {
            disableADB();
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }

        ADBCheckItem item = inspector.getSuitableItem();

        // check returns SUCCESS only after storing a non-null item, so this repeats that guard for
        // the same outcome.
        if (item == null) {
            disableADB();
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }

        MacInfo macInfo = new MacInfo();

        MacChecker macChecker = new MacChecker.Builder()
                .loader(macFilterLoader)
                .baseUrl(settings.baseUrl)
                .ethMacFilterFile(item.getEthMacFilterFile())
                .wifiMacFilterFile(item.getWifiMacFilterFile())
                .ethMac(macInfo.getEthMacAddress())
                .wifiMac(macInfo.getWifiMacAddress())
                .logger(msg -> ScreenLog.message(COMPONENT, msg))
                .build();

        if (!macChecker.check()) {
            disableADB();
            return Result.HAS_OTHER_MAC;
        }

        enableADB();
        return Result.SUCCESS;
    }

    private void enableADB() {
        boolean success = true;
        try {
            // JELLY_BEAN is API 16, so this branch covers API 17 and later, where ADB_ENABLED is
            // read from Settings.Global. Older releases keep it in Settings.Secure.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
            } else {
                Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
            }
        } catch (Exception e) {
            success = false;
        }

        // Fall back to starting the daemon via root when settings cannot be written
        if (!success) {
            execute("su -c start adbd");
        }
    }

    private void disableADB() {
        // success starts false and is set only once the write returns, unlike enableADB. Both
        // methods still fall back to su only when the settings write threw.
        boolean success = false;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            } else {
                Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
            }
            success = true;
        } catch (Exception e) { }

        if (!success) {
            execute("su -c stop adbd");
        }
    }

    /**
     * Starts the process and returns at once without waiting for it or reading its output. Any
     * exception, such as an IOException when the binary cannot be run, is swallowed.
     */
    void execute(String command) {
        try {
            Runtime.getRuntime().exec(command);
        } catch (Exception e) { }
    }
}

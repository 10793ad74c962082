/*
 * Checks a signed version file, decides whether an update package applies to this device, then
 * downloads and verifies that package, publishing each outcome through a BehaviorSubject of
 * Result. checkUpdate moves state from IDLE to CHECKING and runs updateTask on the AsyncTask
 * thread pool. onPostExecute pushes the result and returns state to IDLE unless the result is
 * READY_TO_UPDATE, so after a ready result another check waits for resetUpdateState. updateTask
 * verifies the signature, parses the file, asks an inspector for a verdict, uninstalls listed
 * apps, and then either fetches the package with an MD5 check or deletes any stored one.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import android.content.Context;
import android.os.AsyncTask;

import io.reactivex.Observable;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.mediaapp_launcher.common.BaseSignatureChecker;
import tv.sybedor.mediaapp_launcher.common.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;

public class AppManagerUpdater {
    public static final String COMPONENT = "AppManagerUpdater";

    private static final String TAG = AppManagerUpdater.class.getName();

    private final Context context;
    private final AppManagerUpdaterSettings settings;
    private final LogCallback logger;
    /**
     * Holds the latest Result and replays it to each new subscriber; it is seeded with NOT_READY
     * in the constructor, so readers see NOT_READY before any check finishes.
     */
    private BehaviorSubject<Result> resultSubj;
    /**
     * Guards against overlapping checks; every read and write of it is synchronized on this
     * updater instance.
     */
    private State state = State.IDLE;

    private final IAssetLoader assetLoader;
    private final IBaseLoader loader;
    private final MacFilterLoader macFilterLoader;

    public AppManagerUpdater(Context context, IAssetLoader assetLoader, IBaseLoader loader,
                             AppManagerUpdaterSettings settings, OkHttpClient httpClient) {
        this.context = context;
        this.assetLoader = assetLoader;
        this.loader = loader;
        this.settings = settings;
        // Log output is discarded: every onLog call in this class goes to this empty lambda.
        this.logger = message -> {};
        this.resultSubj = BehaviorSubject.create();
        this.resultSubj.onNext(Result.NOT_READY);

        macFilterLoader = new MacFilterLoader(httpClient, "lifestream:android_stb_launcher");
        // Routes the MAC filter loader's URL building and free-space reports through the static
        // UrlQueryParameters state shared with other code.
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

    /**
     * Reads the current value without waiting; true only when a finished check produced
     * READY_TO_UPDATE and no reset or new check has replaced it since.
     */
    public boolean isReadyToUpdateBlocking() {
        Result result = resultSubj.getValue();
        return result == Result.READY_TO_UPDATE;
    }

    public Observable<Result> getResult() {
        return resultSubj;
    }

    /**
     * Because the source is a BehaviorSubject, a subscriber receives an already-held
     * READY_TO_UPDATE at once and later ones as they arrive; every other result is filtered out.
     */
    public Observable<Result> isReadyToUpdate() {
        return resultSubj.filter(new Predicate<Result>() {
            @Override public boolean test(Result result) throws Exception {
                return result == Result.READY_TO_UPDATE;
            }});
    }

    public AppManagerUpdateInfo getLastUpdateInfo() {
        return AppManagerUpdateInfo.createFromFile(
                new File(settings.rootFolder, settings.UPDATE_INFO));
    }

    public void resetUpdateState() {
        // NOT_READY is emitted before state returns to IDLE, so subscribers see the reset before a
        // new checkUpdate can be accepted.
        resultSubj.onNext(Result.NOT_READY);
        synchronized (this) {
            state = State.IDLE;
        }
    }

    public boolean checkUpdate() {
        // An unknown model is rejected without touching state or the subject.
        if (KnownDevices.getModel() == KnownDevices.Model.UNKNOWN) return false;
        // Check-and-set under the lock lets only one caller move IDLE to CHECKING; others get
        // false while a check runs or a ready result is held.
        synchronized (this) {
            if (state != State.IDLE) return false;
            state = State.CHECKING;
        }

        resultSubj.onNext(Result.NOT_READY);
        new CheckUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return  true;
    }

    /**
     * Runs synchronously on the caller's thread and does network and file I/O; checkUpdate
     * therefore calls it on the background pool. The early returns for a bad signature or an empty
     * version file leave any stored package file untouched.
     */
    public Result updateTask() {

        byte[] pubkey = assetLoader.getByteData(settings.publicKeyName);
        BaseSignatureChecker signatureChecker = new BaseSignatureChecker.Builder()
                .loader(loader).signedFileUrl(settings.versionFileUrl).publicKey(pubkey).build();

        boolean res = signatureChecker.isSignatureValid();
        logger.onLog("is signature valid: " + res);
        if (!res) return Result.SIGNATURE_NOT_VALID;

        logger.onLog("parse version file");
        List<AppManagerUpdateItem> versionFileContent =
                AppManagerUpdateFileParser.createFromJson(signatureChecker.getDownloadedData());
        logger.onLog("version file content: " + versionFileContent);
        if (versionFileContent.isEmpty()) return Result.EMPTY_VERSION_FILE;

        AppManagerLocalInfo info = new AppManagerLocalInfo.Builder()
                .context(context)
                .model(KnownDevices.getModel().toString())
                .firmwareVersion(KnownDevices.getFirmwareVersion())
                .build();
        logger.onLog("stb info: " + info);

        AppManagerUpdateInspector inspector =
                new AppManagerUpdateInspector(info, versionFileContent, settings,
                                              macFilterLoader);
        Result finalResult = inspector.check();
        logger.onLog("check version file: " + finalResult);
        // Uninstalls whatever the inspector lists, whatever verdict check returned.
        List<String> toDelete = inspector.getApplicationsToDelete();
        if (toDelete != null && !toDelete.isEmpty()) {
            AppFilterController.uninstallApps(context, toDelete);
        }

        // Only these two verdicts lead to a download; any other verdict removes a stored package
        // so it cannot be reported ready later.
        if (finalResult == Result.TRY_DOWNLOAD_APK || finalResult == Result.DOWNLOAD_AGAIN) {
            AppManagerUpdateItem item = inspector.getSuitableItem();
            return loadUpdateFile(item, finalResult);
        } else {
            deleteUpdateFile();
            return finalResult;
        }
    }

    public File getUpdateFile() {
        return new File(settings.rootFolder, settings.APK_FILE);
    }

    private void deleteUpdateFile() {
        File file = getUpdateFile();
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns READY_TO_UPDATE only when the file's MD5 equals the item's MD5; a mismatch deletes
     * the file and gives MD5_ERROR, and an IOException, IllegalArgumentException or
     * NullPointerException while preparing or downloading gives CANT_LOAD_APK_FILE.
     */
    private Result loadUpdateFile(AppManagerUpdateItem item, Result desiredResult) {
        if (item == null) return Result.UPDATE_ITEM_IS_NULL;

        File dstFile;
        try {
            // 0 Construct full URL + prepare destination file
            String uri = settings.baseUrl + "/" + item.getPathToApk();
            dstFile = getUpdateFile();

            if (dstFile.exists() && dstFile.length() > 0) {
                dstFile.delete();
                dstFile = getUpdateFile();
            }
            // DOWNLOAD_AGAIN deletes the target whatever its size, forcing a fresh download.
            if (desiredResult == Result.DOWNLOAD_AGAIN) {
                boolean r = dstFile.delete();
                logger.onLog("delete dstFile and download apk again: " + r);
            }

            // 1 If we have non-empty dstFile -- check its MD5
            if (dstFile.exists() && dstFile.length() > 0) {
                logger.onLog("we have old apk file and we heed to check md5");
                String fileMD5 = loader.calculateMD5(dstFile);
                String itemMD5 = item.getMd5();

                // Both hashes must be non-null and non-empty, so two empty or null hashes never
                // count as a match; for example, a null item MD5 always triggers a reload.
                if (fileMD5 != null && !fileMD5.isEmpty() &&
                        itemMD5 != null && !itemMD5.isEmpty() &&
                        fileMD5.equals(itemMD5)) {

                    logger.onLog("old file has the same md5. do not need to load anything");
                    setReadable(dstFile);
                    return Result.READY_TO_UPDATE;
                } else {
                    logger.onLog("old file has different md5, we have to load new file");
                    loader.loadDataToFile(uri, dstFile);
                }
            } // 2 If we have empty dstFile -- load apk to it
            else {
                loader.loadDataToFile(uri, dstFile);
            }
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            logger.onLog("can't download apk file: " + e.getMessage());
            return Result.CANT_LOAD_APK_FILE;
        }

        long size = dstFile == null ? 0 : dstFile.length();
        logger.onLog("dstFile: " + (dstFile == null ? "null" : dstFile.getName()) +
                     ", length: " + (dstFile == null ? "0" : size));

        String fileMD5 = loader.calculateMD5(dstFile);
        String itemMD5 = item.getMd5();

        if (fileMD5 != null && !fileMD5.isEmpty() &&
            itemMD5 != null && !itemMD5.isEmpty() &&
            itemMD5.equals(fileMD5)) {

            logger.onLog("md5 is correct");
            setReadable(dstFile);
            return Result.READY_TO_UPDATE;
        } else {
            // Deleting the bad file means the next check downloads again instead of re-checking
            // the same bytes.
            boolean r = dstFile.delete();
            logger.onLog("md5 is not corrent. delete apk: " + r);
            return Result.MD5_ERROR;
        }
    }

    private void setReadable(File file) {
        if (file == null) return;
        // Grants read permission to all users, not only the owner, as the second argument is
        // false.
        boolean r = file.setReadable(true, false);
        logger.onLog("dstFile is readable: " + r);
    }

    private enum State {
        IDLE,
        CHECKING,
        UPDATING
    }

    /**
     * Under the AsyncTask contract onPostExecute runs on the main thread, so subject subscribers
     * receive each result there.
     */
    private class CheckUpdate extends AsyncTask<String, String, Result> {
        @Override
        protected Result doInBackground(String... strings) {
            return updateTask();
        }

        @Override
        protected void onPostExecute(Result result) {
            logger.onLog("final result: " + result.toString());
            resultSubj.onNext(result);

            // A ready result keeps state at CHECKING, blocking further checkUpdate calls until
            // resetUpdateState.
            if (result != Result.READY_TO_UPDATE) {
                synchronized (AppManagerUpdater.this) {
                    state = State.IDLE;
                }
            }
        }
    }
}

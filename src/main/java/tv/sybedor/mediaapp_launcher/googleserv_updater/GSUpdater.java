/*
 * Checks whether a newer Google Play services APK should be installed, and downloads and verifies
 * it. checkUpdate uses the state field so only one check runs at a time, pushes NOT_READY, and
 * runs updateTask on the thread pool through an AsyncTask; onPostExecute publishes the outcome to
 * a BehaviorSubject and sets state back to idle. updateTask verifies the signed version file with
 * a public key loaded from assets, parses it, reads the installed Play services status and version
 * code, and lets GSUpdateInspector decide. Download outcomes go to loadGoogleServices, which
 * fetches the APK into the root folder and accepts it only if its MD5 matches the list entry.
 */
package tv.sybedor.mediaapp_launcher.googleserv_updater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.common.BaseSignatureChecker;
import tv.sybedor.mediaapp_launcher.common.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class GSUpdater {
    private static final String TAG = GSUpdater.class.getName();
    private static final int STATE_IDLE = 1;
    private static final int STATE_CHECKING = 2;

    private final Context context;
    private final IAssetLoader assetLoader;
    /**
     * Replays the latest result to each new subscriber. It is seeded with NOT_READY in the
     * constructor, so getValue in isReadyToUpdateBlocking has a value even before any check has
     * run.
     */
    private final BehaviorSubject<Result> resultSubj;
    private final GSUpdaterSettings settings;
    private final IBaseLoader loader;

    /**
     * Starts at 0, which matches neither constant. Only STATE_CHECKING blocks a new check, so 0
     * and STATE_IDLE behave the same.
     */
    private int state;

    /**
     * Set to a no-op in the constructor so every onLog call works without a null check.
     */
    private LogCallback logger;

    public GSUpdater(final Context context,
                     final IAssetLoader assetLoader,
                     final IBaseLoader loader,
                     final GSUpdaterSettings settings) {
        this.context = context;
        this.assetLoader = assetLoader;
        this.loader = loader;
        this.settings = settings;
        this.logger = (msg) -> {};
        this.resultSubj = BehaviorSubject.create();
        this.resultSubj.onNext(Result.NOT_READY);
    }

    /**
     * Reads the latest emitted value without waiting. While a check is running this is NOT_READY,
     * because checkUpdate emits it before starting the task.
     */
    public boolean isReadyToUpdateBlocking() {
        final Result result = resultSubj.getValue();
        return result == Result.READY_TO_UPDATE;
    }

    public Observable<Result> getResult() {
        return resultSubj;
    }

    /**
     * Passes through only READY_TO_UPDATE. Because the subject replays its latest value, a
     * subscriber that arrives after a successful check receives it at once.
     */
    public Observable<Result> isReadyToUpdate() {
        return resultSubj
                .filter((result -> result == Result.READY_TO_UPDATE));
    }

    /**
     * Reads the info file from disk on every call. isForcedUpdate treats a null result as not
     * forced.
     */
    public GSUpdateInfo getLastUpdateInfo() {
        return GSUpdateInfo.createFromFile(new File(settings.rootFolder, settings.GS_UPDATE_INFO));
    }

    public boolean isForcedUpdate() {
        final GSUpdateInfo info = getLastUpdateInfo();
        return info != null
                && info.isForced();
    }

    /**
     * The test and the set of state happen inside one synchronized block, so two concurrent
     * callers cannot both start a check. The second caller gets false and no task is started. The
     * state goes back to idle only in onPostExecute.
     */
    public boolean checkUpdate() {
        synchronized (this) {
            if (state == STATE_CHECKING) {
                return false;
            } else {
                state = STATE_CHECKING;
            }
        }

        // Withdraws any earlier READY_TO_UPDATE before the task may delete or rewrite the APK
        // file.
        resultSubj.onNext(Result.NOT_READY);
        new CheckUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * Runs on a pool thread and returns the first failing stage as its result. The stages run in
     * order: signature, version file, service status, inspector decision, download. The signature
     * must pass before the downloaded bytes are parsed at all.
     */
    public Result updateTask() {  // called in AsyncTask

        // load public key
        final byte[] publicKey = assetLoader.getByteData(settings.publicKeyName);
        // load signature
        final BaseSignatureChecker signatureChecker =
                new BaseSignatureChecker.Builder()
                .loader(loader)
                .signedFileUrl(settings.versionFileUrl)
                .publicKey(publicKey)
                .build();
        // check
        final boolean isSignatureValid = signatureChecker.isSignatureValid();
        logger.onLog("is signature valid: " + isSignatureValid);
        if (!isSignatureValid) {
            return Result.SIGNATURE_NOT_VALID;
        }

        // parse loaded file
        logger.onLog("parse version file");
        final List<GSUpdateItem> versionFileContent = GSUpdateFileParser.createFromJson(signatureChecker.getDownloadedData());
        logger.onLog("version file content: " + versionFileContent);
        // A version file that verifies but parses to no items stops here, before Play services is
        // queried.
        final boolean isBadVersionFile = versionFileContent.isEmpty();
        if (isBadVersionFile) {
            return Result.EMPTY_VERSION_FILE;
        }

        // get information about current google service
        final int googleServiceVersion;
        try {
            final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            final int connectionResult = api.isGooglePlayServicesAvailable(context);

            // SERVICE_UPDATING gets its own result, and missing, disabled or invalid map to
            // CANT_UPDATE_SERVICE. Every other code, SUCCESS included, goes on to read the
            // version.
            if (connectionResult == ConnectionResult.SERVICE_UPDATING) {
                return Result.SERVICE_UPDATING;  // can't update
            } else if (connectionResult == ConnectionResult.SERVICE_MISSING
                    || connectionResult == ConnectionResult.SERVICE_DISABLED
                    || connectionResult == ConnectionResult.SERVICE_INVALID) {
                return Result.CANT_UPDATE_SERVICE;
            }

            logger.onLog("gs connection result: " + connectionResult);

            final PackageManager packageManager = context.getPackageManager();
            // A missing package throws NameNotFoundException, and the catch below turns that, like
            // any other exception here, into NO_SERVICE_INFORMATION.
            final PackageInfo gsPackageInfo = packageManager.getPackageInfo("com.google.android.gms", 0);
            googleServiceVersion = gsPackageInfo.versionCode;

            logger.onLog("gs package info: " + gsPackageInfo.versionName);
        } catch (Exception e) {
            logger.onLog("can't get google service information: " + e.getMessage());
            return Result.NO_SERVICE_INFORMATION;
        }

        // make information about current stb
        final GSLocalInfo currentSTBInfo = new GSLocalInfo.Builder()
                .model(KnownDevices.getModel().toString())
                .firmwareVersion(KnownDevices.getFirmwareVersion())
                .googleServiceVersion(googleServiceVersion)
                .build();
        logger.onLog("stb info: " + currentSTBInfo);

        // check versions
        final GSUpdateInspector updateInspector = new GSUpdateInspector(currentSTBInfo, versionFileContent, settings);
        final Result result = updateInspector.check();
        logger.onLog("check version file: " + result);

        // Only these two inspector results lead to a download. Every other result deletes the
        // stored APK, so a file from an earlier run is not left behind as installable.
        if (result == Result.TRY_DOWNLOAD_APK
                || result == Result.DOWNLOAD_AGAIN) {  // now we need to check md5
            // find item in google services list
            final GSUpdateItem item = updateInspector.getSuitableItem();
            // begin to download
            return loadGoogleServices(item, result);
        } else {
            // remove apk file
            deleteGoogleServiceFile();
            return result;
        }
    }

    public File getGoogleServiceFile() {
        return new File(settings.rootFolder, settings.GOOGLE_SERVICE_FILE);
    }

    private void deleteGoogleServiceFile() {
        final File googleServiceFile = getGoogleServiceFile();
        if (googleServiceFile == null) {
            return;
        }
        if (googleServiceFile.exists()) {
            googleServiceFile.delete();
        }
    }

    /**
     * A null suitable item yields CANT_LOAD_GOOGLE_SERVICE before any file is touched.
     */
    private Result loadGoogleServices(final GSUpdateItem item, final Result result) {
        if (item == null) {
            return Result.CANT_LOAD_GOOGLE_SERVICE;
        } else {
            // begin to download
            File dstFile = null;
            // The URL joins baseUrl and the item path with one slash. For example, "base" and
            // "gs/x.apk" give "base/gs/x.apk". The APK always goes to the same fixed file under
            // rootFolder.
            try {
                // get url
                final String url = settings.baseUrl + "/" + item.getPathToNewServices();

                // get file
                dstFile = getGoogleServiceFile();

                // if flag is set to download again - first of all we need to remove old file
                if (result == Result.DOWNLOAD_AGAIN) {
                    // Deleting first makes shouldDownloadNewOne true below, so DOWNLOAD_AGAIN
                    // always fetches the file again, even if an identical one is present.
                    boolean isDeleted = dstFile.delete();
                    logger.onLog("delete dstFile and download apk again: " + isDeleted);
                }

                // A zero-length file counts as absent, so a previously interrupted write is not
                // hashed.
                final boolean shouldDownloadNewOne = !dstFile.exists() || dstFile.length() == 0;

                // if dst file is already exists we need to compare md5 in file with item in list
                if (shouldDownloadNewOne) {
                    // download to dst file
                    loader.loadDataToFile(url, dstFile);
                } else {
                    logger.onLog("we have old apk file and we heed to check md5");

                    // An existing file is reused only when both hashes are non-empty and equal. A
                    // null or empty hash on either side forces a new download.
                    final String dstMD5 = loader.calculateMD5(dstFile);
                    final String md5FromList = item.getMd5();
                    final boolean isMD5Correct = dstMD5 != null
                            && !dstMD5.isEmpty()
                            && md5FromList != null
                            && !md5FromList.isEmpty()
                            && dstMD5.equals(md5FromList);
                    if (isMD5Correct) {
                        logger.onLog("old file has the same md5. do not need to load anything");
                        setReadable(dstFile);
                        return Result.READY_TO_UPDATE;
                    }

                    logger.onLog("old file has different md5, we have to load new file");

                    loader.loadDataToFile(url, dstFile);
                }
            } catch (IOException | IllegalArgumentException | NullPointerException e) {
                // On failure the partly written destination file is not deleted here; the next run
                // finds it non-empty and checks its MD5.
                logger.onLog("can't download google service apk file: " + e.getMessage());
                return Result.CANT_LOAD_GOOGLE_SERVICE;
            }

            logger.onLog("dstFile: "
                    + (dstFile == null ? "null" : dstFile.getName())
                    + ", length: "
                    + (dstFile == null ? "0" : dstFile.length()));

            // now we must check file md5 to compare it with the md5 from file list
            final String dstMD5 = loader.calculateMD5(dstFile);
            final String md5FromList = item.getMd5();
            // check md5
            final boolean isMD5Correct = dstMD5 != null
                    && !dstMD5.isEmpty()
                    && md5FromList != null
                    && !md5FromList.isEmpty()
                    && md5FromList.equals(dstMD5);
            // Every freshly downloaded file is hashed again. On a mismatch it is deleted, so the
            // next run starts with no file and downloads it anew.
            if (isMD5Correct) {  // new apk is just downloaded
                logger.onLog("md5 is correct");
                // set readable for all
                setReadable(dstFile);
                return Result.READY_TO_UPDATE;
            } else {  // remove bad file
                final boolean isDeleted = dstFile.delete();
                logger.onLog("md5 is not corrent. delete apk: " + isDeleted);
                return Result.MD5_ERROR;
            }
        }
    }

    /**
     * Uses setReadable(true, false): with ownerOnly false the APK becomes readable by every user,
     * not just this app's process.
     */
    private void setReadable(final File dstFile) {
        if (dstFile == null) {
            return;
        }
        // set readable for all
        final boolean isReadable = dstFile.setReadable(true, false);
        logger.onLog("dstFile is readable: " + isReadable);
    }

    /**
     * doInBackground runs on the executor thread and onPostExecute on the main thread, so the
     * final result reaches subscribers on the main thread.
     */
    private class CheckUpdate extends AsyncTask<String, String, Result> {

        @Override
        protected Result doInBackground(final String... args) {
            return updateTask();
        }

        @Override
        protected void onPostExecute(final Result result) {
            logger.onLog("final result: " + result.toString());
            resultSubj.onNext(result);

            // The state is reset only after the result is emitted. A checkUpdate call made between
            // these two steps still returns false.
            synchronized (GSUpdater.this) {
                state = STATE_IDLE;
            }
        }
    }
}

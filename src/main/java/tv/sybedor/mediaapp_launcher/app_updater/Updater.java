/*
 * Checks a server for a newer build of one app package, downloads it into the app's private files
 * and publishes the outcome. The setters supply URLs and file names, prepare() reads the locally
 * stored version file, and checkUpdate() starts a CheckUpdate background task. That task fetches
 * an optional minimum supported version code, then a signed version file, then the apk when
 * needed, with resume support. It writes everything to ".tmp" files first, and only a new version
 * makes onPostExecute rename them over the targets and reload the version record. Results go out
 * through a BehaviorSubject and download percentages through a PublishSubject, while the public
 * getters read the shared state, counters and version record under the Updater's own lock.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.NoSuchProviderException;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.signature_tool.SignatureChecker;

public class Updater
{
    /**
     * Result codes emitted through getResult() and stored for result(); UNCHECKED is also the
     * value that resetResult() pushes to subscribers.
     */
    public static final int UPDATE_RESULT_UNCHECKED = 0;
    public static final int UPDATE_RESULT_SAME_VERSION = 1;
    public static final int UPDATE_RESULT_NEW_VERSION = 2;
    public static final int UPDATE_RESULT_INTERNET_FAILURE = 3;
    public static final int UPDATE_RESULT_NEWER_VERSION_INSTALLED = 4;
    public static final int UPDATE_RESULT_SIGNATURE_FAILURE = 5;
    public static final String UPDATER_INSTALL_METHOD = "tv.sybedor.mediaapp_launcher.install_method";
    public static final String UPDATER_APK_FILE_NAME = "tv.sybedor.mediaapp_launcher.apk_file_name";
    public static final String UPDATER_APK_VERSION_CODE = "tv.sybedor.mediaapp_launcher.apk_version_code";
    /**
     * Placeholder in the apk URL that is replaced by the apk file name read from the server's
     * version file, so ".../%APK_FILE%" with a file name of "app-41.apk" becomes ".../app-41.apk".
     */
    public static final String APK_FILE_NAME_PARAMETER = "%APK_FILE%";
    /**
     * Asset holding the DER-encoded public key used to verify the signature of the downloaded
     * version file.
     */
    private static final String PUBLIC_KEY = "n3_public.der";
    /**
     * mState only moves between these two values: checkUpdate sets CHECKING, while onPostExecute
     * and prepare set IDLE.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_CHECKING = 2;
    Context mContext;
    private final BehaviorSubject<Integer> mResultSubj;
    private final PublishSubject<Integer> mProgressSubj;
    private final SignatureChecker mSignatureChecker;
    private String mName;
    private String mPackage;
    private boolean mCheckMinSupportedVersionCode;
    private String mMinSupportedVersionCodeUrl;
    private String mApkUrl;
    private String mApkTargetFile;
    private String mApkTmpFile;
    private String mVersionCodeUrl;
    private String mVersionCodeTargetFile;
    private String mVersionCodeTmpFile;
    private int mState;
    /**
     * True only while onPostExecute renames the downloaded temporary files over the target files.
     */
    private boolean mIsFinishing;
    /**
     * Full expected apk size, including any bytes already on disk from an earlier partial
     * download; zero means the percentage is reported as 0.
     */
    private int mTotalBytes;
    /**
     * Bytes already present in the temporary apk when a resumed download starts.
     */
    private int mSavedBytes;
    /**
     * Bytes written during the current download, as reported through OnBytesLoaded.
     */
    private int mLoadedBytes;
    /**
     * Stays -1 until a server value has been parsed; a later failed parse keeps the previous
     * value.
     */
    private int mMinSupportedVersionCode;
    /**
     * Parsed contents of mVersionCodeTargetFile; it is null until prepare() runs, so every
     * current-version getter and the check itself depend on prepare() being called first.
     */
    private VersionFile mCurrentVersionFile;
    /**
     * -1 disables the comparison against the installed version code during the check.
     */
    private int mInstalledVersionCode;
    /**
     * Last result delivered by onPostExecute; resetResult() does not change it.
     */
    private int mResult;

    public Updater(Context context)
    {
        mName = "";
        mPackage = "";
        mCheckMinSupportedVersionCode = true;
        mState = STATE_IDLE;
        mIsFinishing = false;
        mTotalBytes = 0;
        mSavedBytes = 0;
        mLoadedBytes = 0;
        mMinSupportedVersionCode = -1;
        mCurrentVersionFile = null;
        mInstalledVersionCode = -1;
        mResult = UPDATE_RESULT_UNCHECKED;
        mContext = context;
        mResultSubj = BehaviorSubject.create();
        mProgressSubj = PublishSubject.create();
        // The signature checker gets a message callback that ignores every message.
        mSignatureChecker = new SignatureChecker(message -> {});
    }

    public void setName(String name)
    {
        mName = name;
    }

    public void setUpdatedPackage(String updatedPackage)
    {
        mPackage = updatedPackage;
    }

    public void setCheckMinSupportedVersionCode(boolean check)
    {
        mCheckMinSupportedVersionCode = check;
    }

    public void setMinSupportedVersionCodeUrl(String url)
    {
        mMinSupportedVersionCodeUrl = url;
    }

    public void setApkUrl(String url)
    {
        mApkUrl = url;
    }

    /**
     * The download goes to a sibling temporary file, for example "app.apk" gives "app.apk.tmp",
     * and is renamed to the target only after a successful check.
     */
    public void setApkTargetFile(String targetFile)
    {
        mApkTargetFile = targetFile;
        mApkTmpFile = mApkTargetFile + ".tmp";
    }

    public void setVersionCodeUrl(String url)
    {
        mVersionCodeUrl = url;
    }

    /**
     * As with the apk, the server's version file is first written to "<target>.tmp" and renamed
     * only when a new version is accepted.
     */
    public void setVersionCodeTargetFile(String targetFile)
    {
        mVersionCodeTargetFile = targetFile;
        mVersionCodeTmpFile = mVersionCodeTargetFile + ".tmp";
    }

    public void prepare()
    {
        // A missing or unreadable file still yields a record, with version code -1 and empty
        // strings.
        mCurrentVersionFile = loadVersionFile(mVersionCodeTargetFile);
        mState = STATE_IDLE;
    }

    public void setInstalledVersionCode(int versionCode)
    {
        mInstalledVersionCode = versionCode;
    }

    /**
     * Pushes UNCHECKED to subscribers without touching mResult or the checking state.
     */
    public void resetResult()
    {
        mResultSubj.onNext(UPDATE_RESULT_UNCHECKED);
    }

    public Observable<Integer> getResult()
    {
        // Being a BehaviorSubject, it hands each new subscriber the latest result at once.
        return mResultSubj;
    }

    public Observable<Integer> getProgress()
    {
        // Subscribers only receive percentages emitted after they subscribe; values are whole
        // percents from 0 to 100.
        return mProgressSubj;
    }

    public int result()
    {
        return mResult;
    }

    public boolean checkUpdate()
    {
        // Under this condition the call returns false for the updater whose name matches
        // MediaAppUpdaterHelper.getUpdaterName(), and no check is started.
        if (LauncherApp.isSmotreshka())
        {
            // do not make MA update without any relation to smotreshka
            if (!DefaultAppUpdater.IsNativePackageDefaultApp() && mName.equals(MediaAppUpdaterHelper.getUpdaterName()))
                return false;
        }
        // A second call while a check is running returns false; the CHECKING state set below is
        // cleared to IDLE in onPostExecute.
        synchronized (this)
        {
            if (mState == STATE_CHECKING)
                return false;
        }
        // Counters restart at zero so the progress reads 0 until the apk download sets the real
        // sizes.
        mTotalBytes = 0;
        mSavedBytes = 0;
        mLoadedBytes = 0;
        mState = STATE_CHECKING;
        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread,
        // where the result is published.
        new CheckUpdate(this).execute();
        return true;
    }

    public boolean isChecking()
    {
        synchronized (this)
        {
            return mState == STATE_CHECKING;
        }
    }

    public boolean isFinishing()
    {
        synchronized (this)
        {
            return mIsFinishing;
        }
    }

    /**
     * Resumed bytes count as loaded: with 3000 bytes saved, 3500 loaded in this run and 10000
     * total, it returns 65.0.
     */
    public float getLoadedPercent()
    {
        synchronized (this)
        {
            return mTotalBytes == 0 ? 0.0f : 100.0f * ((float) (mLoadedBytes + mSavedBytes) / (float) mTotalBytes);
        }
    }

    public boolean hasCurrentVersion()
    {
        synchronized (this)
        {
            // The version code is -1 when no local version file exists or its first field could
            // not be parsed.
            return mCurrentVersionFile.versionCode() != -1;
        }
    }

    public int currentVersionCode()
    {
        synchronized (this)
        {
            return mCurrentVersionFile.versionCode();
        }
    }

    public String currentVersionName()
    {
        synchronized (this)
        {
            return mCurrentVersionFile.versionName();
        }
    }

    public boolean hasMinSupportedVersionCode()
    {
        return mMinSupportedVersionCode != -1;
    }

    public int minSupportedVersionCode()
    {
        return mMinSupportedVersionCode;
    }

    public boolean isForcedUpdate()
    {
        // A current version at or below the minimum counts as forced, so minimum 12 and current 12
        // give true. With no local version file the current code is -1, so any known minimum makes
        // it true.
        return minSupportedVersionCode() >= currentVersionCode();
    }

    public String getApkTargetFile()
    {
        return mApkTargetFile;
    }

    public File getPathToApkTargetFile()
    {
        // Resolves the name inside the app's private files directory, where openFileInput and the
        // downloads place it.
        return mContext.getFileStreamPath(mApkTargetFile);
    }

    /**
     * Reads a version file in which the first four lines that are neither empty nor start with
     * "//" or "#" hold, in order, the version code, the apk file name, the version name and the
     * apk MD5. Fields that are never reached keep -1 or "".
     */
    private VersionFile loadVersionFile(String fileName)
    {
        VersionFile versionFile = new VersionFile();
        int versionCode = -1;
        String apkFileName = "";
        String versionName = "";
        String md5Sum = "";
        try
        {
            FileInputStream fin = mContext.openFileInput(fileName);
            try
            {
                InputStreamReader input = new InputStreamReader(fin);
                try
                {
                    BufferedReader reader = new BufferedReader(input);
                    try
                    {
                        String line;
                        int index = 0;
                        while ((line = reader.readLine()) != null)
                        {
                            // Skipped lines do not advance index, so comments and blank lines may
                            // appear anywhere before the fourth field.
                            if (line.startsWith("//") || line.startsWith("#") || line.length() == 0)
                                continue;
                            if (index == 0)
                            {
                                try
                                {
                                    // If parsing fails the code stays -1, but index still advances
                                    // so the later fields keep their positions.
                                    versionCode = Integer.parseInt(line.trim());
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else if (index == 1)
                            {
                                apkFileName = line.trim();
                            }
                            else if (index == 2)
                            {
                                versionName = line.trim();
                            }
                            else if (index == 3)
                            {
                                md5Sum = line.trim();
                                // Reading stops after the fourth field, and any later lines are
                                // ignored.
                                break;
                            }
                            index++;
                        }
                    }
                    finally
                    {
                        reader.close();
                    }
                }
                finally
                {
                    input.close();
                }
            }
            finally
            {
                if (fin != null)
                    fin.close();
            }
        }
        catch (final Exception e)
        {
            // Any failure, including a missing file, is only printed, and the fields read so far
            // are still returned.
            e.printStackTrace();
        }
        versionFile.setVersionCode(versionCode);
        versionFile.setApkFileName(apkFileName);
        versionFile.setVersionName(versionName);
        versionFile.setApkFileMd5(md5Sum);
        return versionFile;
    }

    @Override
    public String toString()
    {
        return "Updater{" +
                "mName='" + mName + '\'' +
                ", mPackage='" + mPackage + '\'' +
                ", mCheckMinSupportedVersionCode=" + mCheckMinSupportedVersionCode +
                ", mMinSupportedVersionCodeUrl='" + mMinSupportedVersionCodeUrl + '\'' +
                ", mApkUrl='" + mApkUrl + '\'' +
                ", mApkTargetFile='" + mApkTargetFile + '\'' +
                ", mApkTmpFile='" + mApkTmpFile + '\'' +
                ", mVersionCodeUrl='" + mVersionCodeUrl + '\'' +
                ", mVersionCodeTargetFile='" + mVersionCodeTargetFile + '\'' +
                ", mVersionCodeTmpFile='" + mVersionCodeTmpFile + '\'' +
                ", mState=" + mState +
                ", mIsFinishing=" + mIsFinishing +
                ", mTotalBytes=" + mTotalBytes +
                ", mSavedBytes=" + mSavedBytes +
                ", mLoadedBytes=" + mLoadedBytes +
                ", mMinSupportedVersionCode=" + mMinSupportedVersionCode +
                ", mCurrentVersionFile=" + mCurrentVersionFile +
                ", mInstalledVersionCode=" + mInstalledVersionCode +
                '}';
    }

    /**
     * In-memory form of one version file; -1 and empty strings mark fields that are absent.
     */
    private static class VersionFile
    {
        private int mVersionCode;
        private String mApkFileName;
        private String mVersionName;
        private String mApkFileMd5;

        public VersionFile()
        {
            mVersionCode = -1;
            mApkFileName = "";
            mVersionName = "";
            mApkFileMd5 = "";
        }

        public void setVersionCode(int value)
        {
            mVersionCode = value;
        }

        public int versionCode()
        {
            return mVersionCode;
        }

        public void setApkFileName(String value)
        {
            mApkFileName = value;
        }

        public String apkFileName()
        {
            return mApkFileName;
        }

        public void setVersionName(String value)
        {
            mVersionName = value;
        }

        public String versionName()
        {
            return mVersionName;
        }

        public String apkFileMd5()
        {
            return mApkFileMd5;
        }

        public void setApkFileMd5(String value)
        {
            mApkFileMd5 = value;
        }

        /**
         * True only when all four fields match exactly.
         */
        public boolean cmp(int versionCode, String apkFileName, String versionName, String apkFileMd5)
        {
            if (mVersionCode != versionCode)
                return false;
            if (!mApkFileName.equals(apkFileName))
                return false;
            if (!mVersionName.equals(versionName))
                return false;
            if (!mApkFileMd5.equals(apkFileMd5))
                return false;
            return true;
        }

        public boolean cmp(VersionFile other)
        {
            return cmp(other.versionCode(), other.apkFileName(), other.versionName(), other.apkFileMd5());
        }

        /**
         * Name equality is required, and an empty MD5 on either side is accepted as the same file.
         * So "app.apk" with MD5 "" against "app.apk" with a real MD5 gives true, and two different
         * non-empty MD5s give false.
         */
        public boolean sameApkFile(VersionFile other)
        {
            if (!mApkFileName.equals(other.apkFileName())) return false;
            if (mApkFileMd5.equals("") || other.apkFileMd5().equals("")) return true;
            return mApkFileMd5.equals(other.apkFileMd5());
        }

        /**
         * Resets every field to the same values the constructor sets.
         */
        public void clear()
        {
            mVersionCode = -1;
            mApkFileName = "";
            mVersionName = "";
            mApkFileMd5 = "";
        }
    }

    /**
     * Background check run by checkUpdate(); it also serves as the byte-count listener for the apk
     * download.
     */
    private class CheckUpdate extends AsyncTask<String, String, Integer> implements FileUtilities.BytesLoadedListener
    {
        private final Updater mUpdater;

        public CheckUpdate(Updater updater)
        {
            mUpdater = updater;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            // Prefix for log lines, for example "tv " when the name is "tv", or nothing when no
            // name is set.
            String updaterName = (mName.equals("")) ? mName : mName + " ";
            ScreenLog.message("Updater", updaterName + String.format("Started update check at %d...", Calendar.getInstance().getTimeInMillis() / 1000));

            int result = UPDATE_RESULT_UNCHECKED;
            boolean doAction = true;
            // One HTTP client per run, closed in the finally block whatever path returns.
            AndroidHttpClient client = AndroidHttpClient.newInstance("lifestream:android_stb_launcher");
            try
            {
                if (mCheckMinSupportedVersionCode)
                {
                    // With the minimum check enabled, the run goes on only after a non-empty
                    // server value parses as an integer; with it disabled doAction stays true and
                    // this block is skipped.
                    doAction = false;
                    try
                    {
                        // download min supported version code
                        String versionCodeUrl = UrlQueryParameters.addQuery(mMinSupportedVersionCodeUrl);
                        HttpResponse serverReply = client.execute(new HttpGet(versionCodeUrl));
                        if (serverReply.getStatusLine().getStatusCode() != 200)
                        {
                            ScreenLog.message("Updater", updaterName + String.format("Failed to download: %s", versionCodeUrl));
                            doAction = false;
                        }
                        else
                        {
                            String code = FileUtilities.inputStreamToString(serverReply.getEntity().getContent());
                            // An empty body is treated like a failed download.
                            doAction = !code.equals("");
                            if (doAction)
                            {
                                try
                                {
                                    // The previous value is kept only to log when the server's
                                    // minimum changes.
                                    int minSupportedVersionCode = mMinSupportedVersionCode;
                                    mMinSupportedVersionCode = Integer.parseInt(code.trim());
                                    if (minSupportedVersionCode != mMinSupportedVersionCode)
                                    {
                                        ScreenLog.message("Updater", updaterName + String.format("New min supported versionCode: %d", mMinSupportedVersionCode));
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    // A body that is not an integer leaves the previous minimum in
                                    // place and makes the run report an internet failure.
                                    doAction = false;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        ScreenLog.message("Updater", updaterName + String.format("Something is wrong: %s", e.getMessage()));
                        doAction = false;
                    }
                }
                if (!doAction)
                {
                    result = UPDATE_RESULT_INTERNET_FAILURE;
                    return result;
                }
                // Read before this run overwrites it, this record describes the version that any
                // leftover temporary apk belongs to, which decides below whether the download may
                // resume.
                VersionFile tmpVersionFile = loadVersionFile(mVersionCodeTmpFile);
                byte[] versionCodeContent = null;
                try
                {
                    // The do/while(false) block lets each failing step break to the single
                    // doAction check after it.
                    do
                    {
                        // download signature
                        String signatureUrl = UrlQueryParameters.addQuery(mVersionCodeUrl + ".sig");
                        HttpResponse serverReply = client.execute(new HttpGet(signatureUrl));
                        if (serverReply.getStatusLine().getStatusCode() != 200)
                        {
                            doAction = false;
                            ScreenLog.message("Updater", updaterName + String.format("Failed to download: %s", signatureUrl));
                            break;
                        }
                        // The signature is downloaded first from the version file URL plus ".sig".
                        byte[] signature = FileUtilities.inputStreamToBytes(serverReply.getEntity().getContent());

                        // download apk version code
                        String versionCodeUrl = UrlQueryParameters.addQuery(mVersionCodeUrl);
                        serverReply = client.execute(new HttpGet(versionCodeUrl));
                        if (serverReply.getStatusLine().getStatusCode() != 200)
                        {
                            doAction = false;
                            ScreenLog.message("Updater", String.format(updaterName + "Failed to download: %s", versionCodeUrl));
                            break;
                        }

                        byte[] content = FileUtilities.inputStreamToBytes(serverReply.getEntity().getContent());
                        // The public key is read from the app's assets on each run.
                        byte[] publicKey = FileUtilities.inputStreamToBytes(mContext.getAssets().open(PUBLIC_KEY));
                        boolean signatureValid = false;
                        try
                        {
                            // The signature is checked over the version file bytes exactly as
                            // downloaded, and those same bytes are what gets written and parsed
                            // below.
                            signatureValid = mSignatureChecker.verifySignature(content, publicKey, signature);
                        }
                        catch (NoSuchProviderException e)
                        {
                            signatureValid = false;
                            ScreenLog.message("Updater", updaterName + "Verify error: " + e);
                        }
                        // An invalid signature ends the run at once, before the temporary version
                        // file is written, so the previous temporary record stays in place.
                        if (!signatureValid)
                        {
                            ScreenLog.message("Updater", updaterName + "Signature is not valid");
                            result = UPDATE_RESULT_SIGNATURE_FAILURE;
                            return result;
                        }
                        ScreenLog.message("Updater", updaterName + "Signature is valid");

                        versionCodeContent = content;
                        // Only verified content reaches the temporary version file, which is
                        // parsed next and renamed over the target only when a new version is
                        // accepted.
                        if (!FileUtilities.inputStreamToFile(mContext, new ByteArrayInputStream(versionCodeContent), mVersionCodeTmpFile, true, null, null))
                        {
                            doAction = false;
                            ScreenLog.message("Updater", String.format(updaterName + "Failed to download or write: %s", versionCodeUrl));
                            break;
                        }
                    }
                    while (false);

                    if (!doAction)
                    {
                        result = UPDATE_RESULT_INTERNET_FAILURE;
                        return result;
                    }

                    VersionFile serverVersionFile = loadVersionFile(mVersionCodeTmpFile);
                    // -1 here means the downloaded file has no parsable version code in its first
                    // field.
                    if (serverVersionFile.versionCode() == -1)
                    {
                        // server reply is bad from some reason
                        result = UPDATE_RESULT_INTERNET_FAILURE;
                        return result;
                    }

                    // With installed code 40, a server code of 40 or lower ends the run with
                    // UPDATE_RESULT_NEWER_VERSION_INSTALLED and downloads nothing.
                    if (mInstalledVersionCode != -1)
                    {
                        // update only if the server version is newer than the installed one
                        if (serverVersionFile.versionCode() <= mInstalledVersionCode)
                        {
                            ScreenLog.message("Updater", updaterName + "Version on server is older or the same that installed");
                            result = UPDATE_RESULT_NEWER_VERSION_INSTALLED;
                            return result;
                        }
                    }

                    // Any difference in the four fields counts as a change; identical records give
                    // UPDATE_RESULT_SAME_VERSION.
                    if (!serverVersionFile.cmp(mCurrentVersionFile))
                    {
                        // The apk counts as unchanged when the file name matches and either MD5 is
                        // empty or both MD5s agree.
                        boolean isSameApkFile = mCurrentVersionFile.sameApkFile(serverVersionFile);
                        if (isSameApkFile)
                        {
                            // special processing for cases of apk is not changed, but version code and version
                            // name are changed. In such case we should check if existing apk file is the same by
                            // md5 sums.
                            if (mCurrentVersionFile.apkFileMd5().equals("") && !serverVersionFile.apkFileMd5().equals(""))
                            {
                                // Onetime calculate md5 sum for current apk file. Future updates will be faster
                                // because of this code part.
                                String localApkMd5 = FileUtilities.calculateMd5Hex(mContext, mApkTargetFile);
                                if (!localApkMd5.equals(serverVersionFile.apkFileMd5()))
                                    isSameApkFile = false;
                            }
                        }
                        if (!isSameApkFile)
                        {
                            // download and save to apk file
                            String apkFile = serverVersionFile.apkFileName();
                            // Replaces the file-name placeholder in the configured apk URL, then
                            // appends the query parameters.
                            String apkUrl = UrlQueryParameters.addQuery(mApkUrl.replace(APK_FILE_NAME_PARAMETER, apkFile));
                            ScreenLog.message("Updater", String.format(updaterName + "Loading new apk: %s", apkUrl));
                            int desiredFileSize = -1;

                            // Resume only when the earlier temporary record equals the server's
                            // record, so leftover bytes belong to this same apk.
                            int continueFrom = -1;
                            if (serverVersionFile.cmp(tmpVersionFile))
                                continueFrom = FileUtilities.fileSize(mContext, mApkTmpFile);
                            try
                            {
                                HttpGet httpGet = new HttpGet(apkUrl);
                                if (continueFrom != -1)
                                {
                                    ScreenLog.message("Updater", updaterName + String.format("Continuing download from %d bytes", continueFrom));
                                    // Requests the rest of the file, for example "bytes=3000-"
                                    // when 3000 bytes are already saved.
                                    httpGet.addHeader("Range", String.format("bytes=%d-", continueFrom));
                                }
                                HttpResponse serverReply = client.execute(httpGet);
                                boolean fullLoading = true;
                                int loadingFrom = -1;
                                if (continueFrom != -1)
                                {
                                    // Only 206 (partial content) and 416 (range not satisfiable)
                                    // count as range support. Any other reply is discarded, and
                                    // the file is fetched again without a Range header and written
                                    // from the start.
                                    if (serverReply.getStatusLine().getStatusCode() != 206 &&
                                            serverReply.getStatusLine().getStatusCode() != 416)
                                    {
                                        ScreenLog.message("Updater", updaterName + "Range is not supported, downloading whole file");
                                        fullLoading = true;
                                        serverReply = client.execute(new HttpGet(apkUrl));
                                        if (serverReply.getStatusLine().getStatusCode() != 200)
                                        {
                                            doAction = false;
                                            fullLoading = false;
                                            ScreenLog.message("Updater", String.format(updaterName + "Failed to download: %s", apkUrl));
                                        }
                                    }
                                    else
                                    {
                                        // 416: the whole file is already loaded
                                        if (serverReply.getStatusLine().getStatusCode() == 416) fullLoading = false;
                                        else fullLoading = true;
                                        // loadingFrom set means the new bytes are appended after
                                        // the saved ones and those saved bytes count toward
                                        // progress.
                                        loadingFrom = continueFrom;
                                    }
                                }
                                else
                                {
                                    if (serverReply.getStatusLine().getStatusCode() != 200)
                                    {
                                        doAction = false;
                                        fullLoading = false;
                                        ScreenLog.message("Updater", String.format(updaterName + "Failed to download: %s", apkUrl));
                                    }
                                }
                                // fullLoading is false with doAction still true only after a 416.
                                // Nothing is written then, the size check is skipped because
                                // desiredFileSize stays -1, and the MD5 check alone decides.
                                if (fullLoading)
                                {
                                    HttpEntity httpEntity = serverReply.getEntity();
                                    // Sizes are set under the Updater lock because
                                    // getLoadedPercent reads them from another thread.
                                    synchronized (mUpdater)
                                    {
                                        mSavedBytes = 0;
                                        if (loadingFrom != -1)
                                            mSavedBytes = loadingFrom;
                                        // With 3000 bytes saved and a Content-Length of 7000, the
                                        // total and desired size become 10000. An unknown length
                                        // (-1) leaves the total at the saved bytes and disables
                                        // the size check.
                                        if (httpEntity.getContentLength() >= 0)
                                            mTotalBytes = (int) httpEntity.getContentLength() + mSavedBytes;
                                        else
                                            mTotalBytes = mSavedBytes;
                                        if (httpEntity.getContentLength() >= 0)
                                            desiredFileSize = mTotalBytes;
                                        else
                                            desiredFileSize = -1;
                                    }
                                    // The flag argument is true only for a download that starts
                                    // from scratch, and this task is passed as the listener that
                                    // receives byte counts.
                                    if (!FileUtilities.inputStreamToFile(mContext, httpEntity.getContent(), mApkTmpFile, (loadingFrom == -1), null, this))
                                    {
                                        doAction = false;
                                        ScreenLog.message("Updater", String.format(updaterName + "Failed to download or write: %s", apkUrl));
                                    }
                                    else
                                    {
                                        if (loadingFrom != -1)
                                            ScreenLog.message("Updater", String.format(updaterName + "Loaded apk file with resumed download and it's size: %d", FileUtilities.fileSize(mContext, mApkTmpFile)));
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                doAction = false;
                                ScreenLog.message("Updater", updaterName + String.format("Something is wrong: %s", e.getMessage()));
                            }
                            // When the server gave a length, the temporary file must match the
                            // expected total exactly.
                            if (doAction && desiredFileSize != -1)
                            {
                                int actualFileSize = FileUtilities.fileSize(mContext, mApkTmpFile);
                                if (actualFileSize != desiredFileSize)
                                {
                                    doAction = false;
                                    ScreenLog.message("Updater", String.format(updaterName + "Wrong file size, desired: %d, actual: %d", desiredFileSize, actualFileSize));
                                }
                            }
                            if (doAction)
                            {
                                // A checksum mismatch deletes the temporary apk, so the next run
                                // downloads it anew instead of resuming from bad bytes.
                                String actualMd5 = FileUtilities.calculateMd5Hex(mContext, mApkTmpFile);
                                if (!actualMd5.equals(serverVersionFile.apkFileMd5()))
                                {
                                    doAction = false;
                                    FileUtilities.deleteFile(mContext, mApkTmpFile);
                                    ScreenLog.message("Updater", updaterName + "Wrong md5 check sum for apk file");
                                }
                            }
                        }
                        else
                        {
                            // the apk is the same: what an earlier download left is not to replace it
                            FileUtilities.deleteFile(mContext, mApkTmpFile);
                        }
                        // NEW_VERSION is also reported when the apk was judged unchanged but other
                        // version data differ, so only the version file needs replacing.
                        if (doAction)
                        {
                            result = UPDATE_RESULT_NEW_VERSION;
                        }
                        else
                        {
                            result = UPDATE_RESULT_INTERNET_FAILURE;
                        }
                    }
                    else
                    {
                        result = UPDATE_RESULT_SAME_VERSION;
                        ScreenLog.message("Updater", updaterName + "Same version, nothing to do");
                    }
                }
                catch (Exception e)
                {
                    // Any other exception, such as a failure while parsing or hashing, is reported
                    // as an internet failure.
                    doAction = false;
                    result = UPDATE_RESULT_INTERNET_FAILURE;
                    ScreenLog.message("Updater", updaterName + String.format("Something is wrong: %s", e.getMessage()));
                }
            }
            finally
            {
                client.close();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Stored before the early return, so result() reflects every finished check.
            mResult = result;
            String updaterName = (mName.equals("")) ? mName : mName + " ";
            ScreenLog.message("Updater", updaterName + "Update check finished");
            boolean isNewVersion = result == UPDATE_RESULT_NEW_VERSION;
            // For any result other than a new version, no files are moved; the state returns to
            // idle before subscribers are told.
            if (!isNewVersion)
            {
                synchronized (mUpdater)
                {
                    mState = STATE_IDLE;
                    mIsFinishing = false;
                }
                mResultSubj.onNext(result);
                return;
            }
            String versionNameLoaded = "";
            int versionCodeLoaded = -1;
            VersionFile loadedVersionFile;
            synchronized (mUpdater)
            {
                // Set while the files are being swapped so that isFinishing() callers can wait for
                // the swap to end.
                mIsFinishing = true;
            }
            // The apk is renamed first, then the version file. When the apk was judged unchanged
            // its temporary file was deleted, so the apk rename fails and the existing target
            // stays.
            renameFile(mApkTmpFile, mApkTargetFile);
            renameFile(mVersionCodeTmpFile, mVersionCodeTargetFile);
            // The record is reloaded from the renamed target file, so mCurrentVersionFile matches
            // what is now on disk.
            loadedVersionFile = loadVersionFile(mVersionCodeTargetFile);
            versionCodeLoaded = loadedVersionFile.versionCode();
            versionNameLoaded = loadedVersionFile.versionName();
            synchronized (mUpdater)
            {
                mCurrentVersionFile = loadedVersionFile;
                mState = STATE_IDLE;
                mIsFinishing = false;
            }
            ScreenLog.message("Updater", String.format(updaterName + "Loaded new version, versionCode: %d, versionName: %s", versionCodeLoaded, versionNameLoaded));
            // Emitted after the state is back to idle, so subscribers see isChecking() as false.
            mResultSubj.onNext(result);
        }

        @Override
        public void OnBytesLoaded(int total)
        {
            mLoadedBytes = total;
            float percent = mTotalBytes == 0 ? 0.0f : (float) (mLoadedBytes + mSavedBytes) / (float) mTotalBytes * 100.0f;
            mProgressSubj.onNext((int) percent);
        }

        /**
         * Both names are resolved in the app's private files directory; a failed rename returns
         * false without throwing, and that value is ignored.
         */
        private void renameFile(String from, String to)
        {
            File fromFile = mContext.getFileStreamPath(from);
            File toFile = mContext.getFileStreamPath(to);
            fromFile.renameTo(toFile);
        }
    }
}

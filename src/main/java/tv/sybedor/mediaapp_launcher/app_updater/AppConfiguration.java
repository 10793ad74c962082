/*
 * Downloads a JSON configuration on a background thread and saves it in the app's files directory.
 * It then parses the saved file on the main thread into install, blacklist and default-app lists
 * plus two timings, and hands them to ConfigurationHelper. SetActivity has to come before
 * checkUpdate. The helper's state stops a second check from starting while one is still
 * processing. A static synchronized list records the names of downloaded files so the static
 * delete methods can find and remove them.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.MediaAppUpdateSettings;

/**
 * The Smotreshka configuration: apps to install, apps to uninstall, the default-app candidates
 * and the install timings, downloaded from the configuration server and carried out by ConfigurationHelper.
 */
public class AppConfiguration {
    private static final String TAG = AppConfiguration.class.getSimpleName();
    /**
     * Kept under the activity's files directory; it is read back even when the download fails, so
     * the last saved configuration is applied again.
     */
    private static final String CONFIGURATION_FILE_NAME = "configuration.json";

    /**
     * Holds bare file names resolved against the public Downloads directory. The synchronized
     * wrapper covers single calls only, so iteration goes over a copy.
     */
    public static final List<String> DOWNLOADED_FILE_NAMES = Collections.synchronizedList(new ArrayList<>());

    /**
     * One "install" entry; apply fills url, packageId and versionCode but leaves downloadId at 0.
     */
    public static class PackageDownloadData {
        public String url;
        public String packageId;
        public int versionCode;
        public long downloadId;
    }

    public static class PackageBlacklistData {
        public String packageId;
    }

    public static class PackageDefaultAppData {
        public String packageId;
    }

    private final OkHttpClient httpClient;
    /**
     * Carries out the uninstalls and installs, and holds the state that checkUpdate checks and
     * sets.
     */
    private final ConfigurationHelper helper = new ConfigurationHelper();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MainActivity activity;
    /**
     * Replaced as a whole by apply on the main thread; volatile so a reader on another thread sees
     * the new reference. Callers get the live list, not a copy.
     */
    private volatile ArrayList<PackageDefaultAppData> defaultAppsList = new ArrayList<>();

    public AppConfiguration(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Without this call checkUpdate returns false and nothing is downloaded.
     */
    public void SetActivity(MainActivity activity) {
        this.activity = activity;
        helper.SetActivity(activity);
    }

    public void RegisterReceiver() {
        helper.RegisterReceiver();
    }

    public void UnregisterReceiver() {
        helper.UnregisterReceiver();
    }

    public ArrayList<PackageDefaultAppData> GetDefaultAppsList() {
        return defaultAppsList;
    }

    /**
     * Returns false without an activity or while processing, and true once a check has started.
     * The state is set before the thread starts, so a call made meanwhile returns false.
     */
    public boolean checkUpdate() {
        if (activity == null || helper.GetState() == ConfigurationHelper.STATE_PROCESSING) {
            return false;
        }
        helper.SetState(ConfigurationHelper.STATE_PROCESSING);
        final File configurationFile = new File(activity.getFilesDir(), CONFIGURATION_FILE_NAME);
        new Thread(() -> {
            // With no server configured the download is skipped and the previously saved file is
            // applied.
            if (!TextUtils.isEmpty(MediaAppUpdateSettings.CONFIG_SERVER)) {
                download(MediaAppUpdateSettings.CONFIG_SERVER, configurationFile);
            }
            // Parsing is posted to the main looper whether or not the download succeeded.
            mainHandler.post(() -> apply(FileUtilities.loadFile(activity, configurationFile.getPath())));
        }).start();
        return true;
    }

    private void download(String url, File file) {
        // Try-with-resources closes the response. A non-success status or a null body leaves the
        // saved file as it was.
        try (Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                // the cached configuration is replaced only by a whole new one
                byte[] configuration = response.body().bytes();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(configuration);
                }
            }
        } catch (Exception e) {
            // Any network or write error is only logged; checkUpdate still goes on to apply
            // whatever the file holds.
            Log.e(TAG, "configuration download error: " + e);
        }
    }

    /*
     * The configuration is a JSON object:
     * {"install": [{"url": "...", "package_id": "...", "version_code": 1}],
     *  "blacklist": [{"package_id": "..."}],
     *  "default_apps": [{"package_id": "..."}],
     *  "delay_time_ms": 300000, "upper_bound_time_ms": 86400000}
     */
    private void apply(String json) {
        // The lists are built locally, so nothing is published or acted on until the whole JSON
        // has parsed. For example, one install entry without "version_code" makes getInt throw,
        // and the state goes back to idle with the previous defaultAppsList kept.
        ArrayList<PackageDownloadData> installList = new ArrayList<>();
        ArrayList<PackageBlacklistData> blacklist = new ArrayList<>();
        ArrayList<PackageDefaultAppData> defaultApps = new ArrayList<>();
        double delayTime = 0;
        double upperBoundTime = 0;
        try {
            JSONObject configuration = new JSONObject(json);
            JSONArray install = configuration.optJSONArray("install");
            // optJSONArray gives null for a missing or non-array key, and the null test in the
            // loop condition turns that into an empty list.
            for (int i = 0; install != null && i < install.length(); i++) {
                PackageDownloadData data = new PackageDownloadData();
                data.url = install.getJSONObject(i).getString("url");
                data.packageId = install.getJSONObject(i).getString("package_id");
                data.versionCode = install.getJSONObject(i).getInt("version_code");
                installList.add(data);
            }
            JSONArray uninstall = configuration.optJSONArray("blacklist");
            for (int i = 0; uninstall != null && i < uninstall.length(); i++) {
                PackageBlacklistData data = new PackageBlacklistData();
                data.packageId = uninstall.getJSONObject(i).getString("package_id");
                blacklist.add(data);
            }
            JSONArray candidates = configuration.optJSONArray("default_apps");
            for (int i = 0; candidates != null && i < candidates.length(); i++) {
                PackageDefaultAppData data = new PackageDefaultAppData();
                data.packageId = candidates.getJSONObject(i).getString("package_id");
                defaultApps.add(data);
            }
            // Missing or non-numeric timings become 0.
            delayTime = configuration.optDouble("delay_time_ms", 0);
            upperBoundTime = configuration.optDouble("upper_bound_time_ms", 0);
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "configuration error: " + e);
            helper.SetState(ConfigurationHelper.STATE_IDLE);
            return;
        }
        // Published only after a full parse; the blacklist is uninstalled before the install list
        // is handed over.
        defaultAppsList = defaultApps;
        helper.UninstallPackages(blacklist);
        helper.InstallPackages(installList, delayTime, upperBoundTime);
    }

    /**
     * A null file is ignored. Otherwise the name leaves the registry before the file is deleted.
     */
    public static void DeleteDownloadedFile(File file) {
        if (file == null) return;
        DOWNLOADED_FILE_NAMES.remove(file.getName());
        FileUtilities.delete(file);
    }

    /** Deletes the downloaded apks of the package. */
    public static void DeleteDownloadedFileByPackageName(Context context, String packageName) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Iterates a copy because DeleteDownloadedFile removes names from the shared list during
        // the loop.
        for (String fileName : new ArrayList<>(DOWNLOADED_FILE_NAMES)) {
            File file = new File(downloads, fileName);
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
            // A name whose file is gone is just dropped from the list. An existing file is deleted
            // only when it parses as an archive of the given package; a file that does not parse
            // gives null info and is kept.
            if (!file.exists() || (info != null && packageName.equals(info.packageName))) {
                DeleteDownloadedFile(file);
            }
        }
    }
}

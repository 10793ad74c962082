/*
 * Downloads and installs the packages of a configuration list, and removes blacklisted ones.
 * InstallPackages keeps only entries that are missing on the device or older there. It starts one
 * DownloadManager download per entry and records each download id on its entry.
 * onCompleteDownload, registered by RegisterReceiver on its own HandlerThread, matches a finished
 * id and installs the file at once, or hands it to PostponedInstall while the target app is in the
 * foreground; it then drops the entry. The state returns to STATE_IDLE once the list is empty.
 * SetActivity must be called first, and RegisterReceiver before InstallPackages, since
 * RegisterReceiver obtains the DownloadManager.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.dorlanex.R;

class ConfigurationHelper {

    /**
     * Fallback wait between foreground checks: 5*60*1000 = 300000 ms, five minutes.
     */
    private static final double RELEASE_DELAY_TIME = 5*60*1000;
    private static final int DEBUG_DELAY_TIME = 5*60*1000;

    /**
     * Fallback limit on how long an install may be deferred: 86400 * 1000 = 86400000 ms, one day.
     */
    private static final double RELEASE_UPPER_BOUND_TIME = 86400 * 1000;
    private static final int DEBUG_UPPER_BOUND_TIME = 15 * 60 * 1000;

    /**
     * Within this class only STATE_IDLE is ever set; STATE_PROCESSING can only come from callers
     * through SetState.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PROCESSING = 1;

    /**
     * Built without a looper argument, so it posts to the looper of the thread that creates this
     * helper; postponed installs run there, not on the download thread.
     */
    private final Handler m_showUpdaterWindowHandler = new Handler();
    private MainActivity m_activity;

    private DownloadManager m_downloadManager;
    private HandlerThread m_handlerThread;

    private ArrayList<AppConfiguration.PackageDownloadData> m_downloadsList = new ArrayList<>();
    /**
     * Atomic because the receiver, running on its own thread, writes it.
     */
    private final AtomicInteger m_state = new AtomicInteger(STATE_IDLE);

    /**
     * Both in milliseconds; a zero in either makes setTimings substitute both release defaults.
     */
    private double m_delayTime          = 0;
    private double m_upperBoundTime     = 0;

    public void SetActivity(MainActivity activity){
        m_activity = activity;
    }

    public void SetState(int state){
        m_state.set(state);
    }

    public int GetState(){
        return m_state.get();
    }

    /**
     * Receiver callbacks are delivered on the new HandlerThread's looper, so onCompleteDownload
     * and its DownloadManager queries run off the main thread.
     */
    public void RegisterReceiver(){

        m_downloadManager = (DownloadManager) m_activity.getSystemService(Context.DOWNLOAD_SERVICE);

        m_handlerThread = new HandlerThread("HandlerThread");
        m_handlerThread.start();
        Looper looper = m_handlerThread.getLooper();
        Handler handler = new Handler(looper);

        m_activity.registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), null, handler);
    }

    /**
     * quitSafely lets messages already due on the download thread finish before its looper stops.
     */
    public void UnregisterReceiver(){
        m_activity.unregisterReceiver(onCompleteDownload);
        m_handlerThread.quitSafely();
    }

    /**
     * The filtered list replaces m_downloadsList outright, so entries from an earlier call are no
     * longer matched by the receiver. Each file is saved in the public Downloads folder under the
     * last path segment of its URL, e.g. a URL ending in /apps/player.apk gives player.apk.
     */
    public void InstallPackages(ArrayList<AppConfiguration.PackageDownloadData> downloadsList, double delayTime, double upperBoundTime){

        downloadsList = getAppsForInstall(downloadsList);
        // An empty result means nothing is new; the state goes straight back to idle and nothing
        // is enqueued.
        if(downloadsList.isEmpty()){
            SetState(STATE_IDLE);
            return;
        }

        m_downloadsList = downloadsList;

        m_delayTime         = delayTime;
        m_upperBoundTime    = upperBoundTime;
        setTimings();

        for(AppConfiguration.PackageDownloadData data : m_downloadsList) {

            // With no '/' in the URL, lastIndexOf gives -1 and the whole URL becomes the file
            // name.
            String packageFile = data.url.substring(data.url.lastIndexOf('/') + 1);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(data.url));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, packageFile);
            // The id stored here is what onCompleteDownload compares against each broadcast.
            data.downloadId = m_downloadManager.enqueue(request);
        }
    }

    /**
     * A null list or an activity without a title view makes this a no-op. The first pass
     * uninstalls only the first blacklisted package found in the foreground and tells the user
     * through the subtitle. The second pass then calls uninstall for every installed blacklisted
     * package, that one included. The media app's own package is skipped in both passes.
     */
    public void UninstallPackages(ArrayList<AppConfiguration.PackageBlacklistData> uninstallList){

        if(uninstallList == null){
            return;
        }

        if(m_activity.getTitleView() == null){
            return;
        }

        // Kept so the subtitle can be restored after the removal notice.
        final String oldSubtitle = m_activity.getTitleView().getSubTitle();

        boolean isPackageActive = false;
        for(AppConfiguration.PackageBlacklistData data : uninstallList) {

            InstalledApplication app = InstalledApplicationsList.app(m_activity, data.packageId);
            if(app == null){
                continue;
            }

            if(!PackageManagerHelper.IsAppOnForeground(m_activity, app.packageName())){
                continue;
            }

            if(MediaAppPackage.GetPackageName().equals(app.packageName())){
                continue;
            }

            final String subTitle = m_activity.getString(R.string.subtitle_delete_app, app.label());
            // runOnUiThread runs this at once when already on the UI thread, or posts it there
            // from any other thread.
            m_activity.runOnUiThread(() -> {
                m_activity.setSubTitle(subTitle);
                m_activity.getTitleView().setIsNeedShowSubtitleAnimation(false);
                // Sends the activity a DPAD_UP release with a null KeyEvent, as if the user had
                // pressed the key.
                m_activity.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, null);
            });

            PackageManagerHelper.Uninstall(m_activity, data.packageId);
            isPackageActive = true;
            // Only one foreground package gets the notice and the early uninstall.
            break;
        }

        for(AppConfiguration.PackageBlacklistData data : uninstallList) {

            InstalledApplication app = InstalledApplicationsList.app(m_activity, data.packageId);
            if(app == null){
                continue;
            }

            if(MediaAppPackage.GetPackageName().equals(app.packageName())){
                continue;
            }

            PackageManagerHelper.Uninstall(m_activity, app.packageName());
        }

        // Six seconds after a notice was shown, the previous subtitle and the title animation come
        // back, posted on the main looper.
        if(isPackageActive){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                m_activity.setSubTitle(oldSubtitle);
                m_activity.getTitleView().setupTitleAnimation(true);
            }, 6000);
        }
    }

    /**
     * Runs on the HandlerThread from RegisterReceiver. The loop breaks right after removing the
     * matching entry, so the for-each iterator is never advanced over the modified list. A
     * broadcast whose id matches no entry changes nothing.
     */
    BroadcastReceiver onCompleteDownload = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            for(AppConfiguration.PackageDownloadData data : m_downloadsList){

                // Defaults to -1 when the broadcast carries no id extra.
                long idDownload = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if(data.downloadId == idDownload){

                    // Empty unless DownloadManager reports the download as successful.
                    String downloadedPath = getDownloadedFileLocalURI(idDownload);
                    if(downloadedPath.isEmpty()){
                        // the download failed or was cancelled: nothing to install
                        m_downloadsList.remove(data);
                        trySwitchToIDLEState();
                        break;
                    }
                    // The local path is a URI string; File.getName keeps only the text after its
                    // last '/', e.g. .../Download/player.apk gives player.apk, which is the name
                    // passed to Install.
                    final String packageFileName = new File(downloadedPath).getName();

                    if(AppConfiguration.DOWNLOADED_FILE_NAMES != null) {
                        AppConfiguration.DOWNLOADED_FILE_NAMES.add(packageFileName);
                    }

                    // An app absent from the device is installed at once. An installed one is
                    // updated at once unless it is in the foreground, in which case the install is
                    // deferred.
                    boolean isinstalled = false;
                    InstalledApplication installedApplication = InstalledApplicationsList.app(m_activity, data.packageId);
                    if(installedApplication != null){
                        isinstalled = true;
                        if(!PackageManagerHelper.IsAppOnForeground(m_activity, installedApplication.packageName())){
                            PackageManagerHelper.Install(m_activity, packageFileName);
                        }
                        else{
                            if(m_showUpdaterWindowHandler != null){
                                PostponedInstall postponedInstall = new PostponedInstall();
                                postponedInstall.SetDownloadedFileName(packageFileName);
                                postponedInstall.SetInstalledApplication(installedApplication);
                                // The first check comes after m_delayTime ms, 300000 with the
                                // defaults.
                                m_showUpdaterWindowHandler.postDelayed(postponedInstall, (long)m_delayTime);
                            }
                        }
                    }

                    if(!isinstalled) {
                        PackageManagerHelper.Install(m_activity, packageFileName);
                    }

                    // The entry is dropped even when its install was only deferred, so the state
                    // can return to idle while a PostponedInstall is still pending.
                    m_downloadsList.remove(data);

                    trySwitchToIDLEState();
                    break;
                }
            }
        }
    };

    /**
     * Returns the COLUMN_LOCAL_URI of the download. It returns an empty string when there is no
     * DownloadManager, no row for the id, or a status other than STATUS_SUCCESSFUL.
     */
    private String getDownloadedFileLocalURI(long downloadId){

        String downloadedPath = "";

        if(m_downloadManager == null){
            return downloadedPath;
        }

        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        downloadQuery.setFilterById(downloadId);
        Cursor cursor = m_downloadManager.query(downloadQuery);
        if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {

            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            downloadedPath = cursor.getString(columnIndex);
        }
        cursor.close();

        return downloadedPath;
    }

    // Postpones installation while the app is in the foreground; installs anyway once the upper bound is reached
    class PostponedInstall implements Runnable {

        private String m_downloadedFileName;
        /**
         * Elapsed deferral time in ms; the compound += truncates each double delay into this long.
         */
        private long m_timer = 0;
        private InstalledApplication m_installedApplication;

        public void SetDownloadedFileName(String downloadedFileName){
            m_downloadedFileName = downloadedFileName;
        }

        public void SetInstalledApplication(InstalledApplication installedApplication){
            m_installedApplication = installedApplication;
        }

        /**
         * Each run adds one delay, then installs at once if the app has left the foreground. With
         * the defaults, the n-th run sees n*300000 ms. The 288th run, at 86400000 ms, forces the
         * install even in the foreground and also sends Command.APP_INSTALLER to the app's router.
         * Earlier runs that find the app in the foreground repost themselves.
         */
        @Override
        public void run() {

            incrementTimer();

            if(PackageManagerHelper.IsAppOnForeground(m_activity, m_installedApplication.packageName())){

                if(isTimeForInstallPackage()){
                    PackageManagerHelper.Install(m_activity, m_downloadedFileName);
                    ((LauncherApp)m_activity.getApplicationContext()).getRouter().putCommand(Command.APP_INSTALLER);
                }
                else{
                    if(m_showUpdaterWindowHandler != null){
                        m_showUpdaterWindowHandler.postDelayed(this, (long)m_delayTime);
                    }
                }
            }
            else{
                PackageManagerHelper.Install(m_activity, m_downloadedFileName);
            }
        }

        private void incrementTimer(){
            m_timer += m_delayTime;
        }

        private boolean isTimeForInstallPackage(){
            // Reaching the bound exactly counts as time to install.
            return m_timer >= m_upperBoundTime;
        }
    }

    /**
     * Called after each handled download, so idle is reached only when the last entry is gone.
     */
    private void trySwitchToIDLEState(){
        if(m_downloadsList.isEmpty()){
            SetState(STATE_IDLE);
        }
    }

    /**
     * Keeps entries that are not installed, or whose installed versionCode is lower. For example,
     * installed 12 against a configured 13 is kept, while 13 against 13, or 14 against 13, is
     * dropped.
     */
    private ArrayList<AppConfiguration.PackageDownloadData> getAppsForInstall(ArrayList<AppConfiguration.PackageDownloadData> appsList){

        ArrayList<AppConfiguration.PackageDownloadData> appsForInstall = new ArrayList<>();

        for(AppConfiguration.PackageDownloadData data : appsList) {

            InstalledApplication app = InstalledApplicationsList.app(m_activity, data.packageId);
            if(app == null){
                appsForInstall.add(data);
                continue;
            }

            if(app.versionCode() < data.versionCode){
                appsForInstall.add(data);
            }
        }

        return appsForInstall;
    }

    /**
     * A zero in either value replaces both: delay 60000 with upper bound 0 becomes 300000 and
     * 86400000, discarding the given delay.
     */
    private void setTimings(){
        if(m_delayTime == 0 || m_upperBoundTime == 0){
            m_delayTime = RELEASE_DELAY_TIME;
            m_upperBoundTime = RELEASE_UPPER_BOUND_TIME;
        }
    }
}

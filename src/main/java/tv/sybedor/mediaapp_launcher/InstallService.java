/*
 * Runs an install requested by a start Intent, chosen by its app type extra, and reports the
 * outcome by broadcast. The firmware type hands off to the firmware updater and schedules a
 * delayed failure report. An app type is mapped to its updater's APK file, which a worker thread
 * installs with the pm command. Every path ends in a message to ResultHandler, which broadcasts
 * the result code and stops the service. While a job is running, further start commands are
 * dropped without any report.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class InstallService extends Service {
    private final static String TAG = InstallService.class.getCanonicalName();
    /**
     * Delay for failure reports sent before any work starts; TIMEOUT_DELAY_MS is the delay of the
     * failure report scheduled once a firmware update begins.
     */
    private static final long RESPONSE_DELAY_MS = 3_000;
    private static final long TIMEOUT_DELAY_MS = 30_000;

    private final LogCallback logger = (message) -> Log.d(TAG, message);

    /**
     * Set when an install or firmware update starts; while true, onStartCommand returns at once
     * and sends nothing.
     */
    private boolean isWorking = false;

    @Override
    public void onCreate() {
        super.onCreate();
        logger.onLog("onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.onLog("onStartCommand");
        if (isWorking) {
            logger.onLog("service is busy");
            return START_NOT_STICKY;
        }

        // Created on the main thread that runs onStartCommand, so handleMessage also runs there
        // even when the worker thread posts the result.
        ResultHandler resultHandler = new ResultHandler(this);
        logger.onLog("try to install app");

        String appType = intent.getStringExtra(InstallServiceContract.APP_TYPE_KEY);
        if (TextUtils.isEmpty(appType)) {
            logger.onLog("do not have information about app type");
            resultHandler.sendEmptyMessageDelayed(InstallServiceContract.INSTALLATION_FAILED, RESPONSE_DELAY_MS);
            return START_NOT_STICKY;
        }
        logger.onLog("app type: " + appType);

        if (appType.equals(InstallServiceContract.FIRMWARE_NAME)) {
            isWorking = true;
            ((LauncherApp)getApplication()).getFirmwareUpdater().startUpdate();
            /**
             * The firmware update runs on its own; report a failure
             * if the service is still running when the timeout expires.
             */
            resultHandler.sendEmptyMessageDelayed(InstallServiceContract.INSTALLATION_FAILED, TIMEOUT_DELAY_MS);
            logger.onLog("return onStartCommand");
            return START_NOT_STICKY;
        }

        String apkFileName = getApkPathForApp(appType);
        if (TextUtils.isEmpty(apkFileName)) {
            logger.onLog("can't have apk or firmware file for " + appType);
            resultHandler.sendEmptyMessageDelayed(InstallServiceContract.INSTALLATION_FAILED, RESPONSE_DELAY_MS);
            return START_NOT_STICKY;
        }

        isWorking = true;
        // The pm command blocks until the install finishes, so it runs on its own thread to keep
        // the main thread free.
        Thread installThread = new Thread(new PMInstallWithSystemKeyWork(this.getApplicationContext(), apkFileName, resultHandler, logger));
        installThread.start();
        logger.onLog("return onStartCommand");
        return START_NOT_STICKY;
    }

    /**
     * Maps an app type to the APK target file name of its updater; firmware and unknown types give
     * null, which onStartCommand reports as a failure.
     */
    private String getApkPathForApp(String appType) {
        LauncherApp launcherApp = (LauncherApp)getApplication();
        switch (appType) {
            case InstallServiceContract.MEDIAAPP_NAME:
                return launcherApp.getMediaappUpdater().getApkTargetFile();
            case InstallServiceContract.LAUNCHER_NAME:
                return launcherApp.getLauncherUpdater().getApkTargetFile();
            case InstallServiceContract.SETTINGS_NAME:
                return launcherApp.getSettingsUpdater().getApkTargetFile();
            case InstallServiceContract.FIRMWARE_NAME:
                /**
                 * firmware has no apk, it is handled by the firmware updater
                 */
                return null;
            default: return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each message becomes one broadcast whose install_result extra carries msg.what, an
     * INSTALLATION_* code, after which the service is asked to stop.
     */
    private static class ResultHandler extends Handler {
        private final InstallService installService;

        public ResultHandler(final InstallService installService) {
            this.installService = installService;
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg == null) return;

            Intent resultIntent = new Intent();
            resultIntent.addCategory("tv.dorlanex.launcher_services");
            resultIntent.setAction("tv.dorlanex.install_report");
            resultIntent.putExtra("install_result", msg.what);
            installService.sendBroadcast(resultIntent);
            installService.stopSelf();
        }
    }

    static class PMInstallWithSystemKeyWork implements Runnable {
        private final Context context;
        private final String apkFileName;
        private final Handler resultHandler;
        private final LogCallback logger;

        public PMInstallWithSystemKeyWork(final Context context,
                                          final String apkFileName,
                                          final Handler resultHandler,
                                          final LogCallback logger) {
            this.context = context;
            this.apkFileName = apkFileName;
            this.resultHandler = resultHandler;
            this.logger = logger;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            // Starts as failed, so an exception from exec or waitFor is reported as a failure.
            int resultCode = InstallServiceContract.INSTALLATION_FAILED;

            try {
                Log.d(TAG, "start auto install");
                String command;
                // pm install -r replaces an installed app, and from API 24 -i also sets the
                // installer package name; the file name is resolved in the app's private files
                // directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    command = "pm install -r -i tv.dorlanex " + context.getFileStreamPath(apkFileName);
                } else {
                    command = "pm install -r " + context.getFileStreamPath(apkFileName);
                }
                Process process = Runtime.getRuntime().exec(command);
                process.waitFor();
                int errCode = process.exitValue();
                logger.onLog("pm install result: " + errCode);
                // Exit code 0 counts as completed and any other code as failed.
                resultCode = errCode == 0
                        ? InstallServiceContract.INSTALLATION_COMPLETED
                        : InstallServiceContract.INSTALLATION_FAILED;
            } catch (Exception e) {
                logger.onLog("pm install error: " + e);
            }

            // report no sooner than 4 seconds after the start
            while (System.currentTimeMillis() - startTime < 4000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The wait loop sleeps in whole seconds, so the report goes out between 4 and about 5
            // seconds after start: if pm returns at 1.2 s, the sleeps end at 2.2, 3.2 and 4.2 s,
            // and the report is sent at 4.2 s.
            resultHandler.sendEmptyMessage(resultCode);

        }
    }

    /**
     * Sleeps 7 seconds, then reports completed, or failed if interrupted, through the same handler
     * messages as the real install.
     */
    static class TestWork implements Runnable {
        private final Handler resultHandler;
        private final LogCallback logger;

        public TestWork(final Handler resultHandler, final LogCallback logger) {
            this.resultHandler = resultHandler;
            this.logger = logger;
        }

        @Override
        public void run() {
            logger.onLog("start task");
            boolean result = false;
            try {
                Thread.sleep(7000);
                result = true;
            } catch (InterruptedException e) {
            }

            if (!result) {
                resultHandler.sendEmptyMessage(InstallServiceContract.INSTALLATION_FAILED);
            } else {
                resultHandler.sendEmptyMessage(InstallServiceContract.INSTALLATION_COMPLETED);
            }

            logger.onLog("stop task");
        }
    }
}

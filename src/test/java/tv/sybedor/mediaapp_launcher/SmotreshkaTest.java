/*
 * Each test switches the static build setting to this variant, starts the launcher and, once it is
 * ready, feeds it a configuration as a JSON file followed by a run of CONFIGURATION_TASK. The
 * tests then check four things: the default-app chooser, uninstalls of blacklisted packages,
 * downloads and installs of newer apps, and the startup behaviour a media-app content provider
 * reports. Downloads are finished by hand through the DownloadManager shadow: completeDownload
 * sets the request's status, writes the file and sends the completion broadcast. nextInstall then
 * reads the install intent the app starts. previousBuild restores the static state that tests
 * change.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import tv.sybedor.mediaapp_launcher.DiagnosticsTest.MediaAppProvider;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user.ProviderContract;
import tv.dorlanex.R;

/** The Smotreshka variant: the default-app choice, the configuration and the startup behaviour. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SmotreshkaTest extends LauncherTestCase {
    private final int build = ApplicationConfig.app;
    private MainActivity activity;

    @Before
    public void smotreshkaBuild() {
        // Set before startLauncher so the launcher comes up as this variant.
        ApplicationConfig.app = ApplicationConfig.APPLICATION_SMOTRESHKA;
    }

    @After
    public void previousBuild() {
        ApplicationConfig.app = build;
        // The chooser test changes the media app package through a static setter, so it is put
        // back here for the tests that follow.
        MediaAppPackage.SetPackageName("tv.n3_stb");
    }

    /**
     * The file name and task name must match what the configuration task reads. The idle lets the
     * task's effects (uninstall requests, enqueued downloads, the candidate list) land before the
     * caller asserts on them.
     */
    private void configure(String json) throws Exception {
        Files.write(new File(app().getFilesDir(), "configuration.json").toPath(), json.getBytes());
        runTask("CONFIGURATION_TASK");
        idle(1000);
    }

    @Test
    public void theDefaultAppIsChosenAmongTheInstalledCandidates() throws Exception {
        // Both packages are installed, so both candidates in the first configuration qualify.
        installApp("tv.n3_stb", 100);
        installApp("com.example.player", 1);
        activity = startLauncher();
        idleUntilReady(activity);
        configure("{\"default_apps\":[{\"package_id\":\"tv.n3_stb\"},{\"package_id\":\"com.example.player\"}]}");

        // A long click on the subtitle followed by OK is the path that opens the chooser dialog.
        activity.findViewById(R.id.SubtitleText).performLongClick();
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        RadioGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.radio_group);
        // Both installed candidates become radio buttons, and the one at index 0 is expected to be
        // com.example.player, not the first package in the JSON.
        assertEquals(2, choices.getChildCount());
        RadioButton player = (RadioButton) choices.getChildAt(0);
        assertEquals("com.example.player", player.getText().toString());
        player.performClick();
        idle(1000);
        // Clicking a button makes its package the media app at once, after the idle.
        assertEquals("com.example.player", MediaAppPackage.GetPackageName());

        // Clears the dialog record so the null check below cannot see the chooser opened above.
        ShadowDialog.reset();
        configure("{\"default_apps\":[{\"package_id\":\"com.example.missing\"}]}");
        activity.findViewById(R.id.SubtitleText).performLongClick();
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // When no listed candidate is installed, the same key path opens no dialog at all.
        assertNull("no installed candidate, no choice", ShadowDialog.getLatestDialog());
    }

    /** DownloadManager's end of the download of the url: the file in Download and ACTION_DOWNLOAD_COMPLETE. */
    private static void completeDownload(String url, int status) throws Exception {
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // -1 stands for not found, and the assertion below fails if the url was never enqueued. If
        // the url was enqueued more than once, the last matching row wins.
        long id = -1;
        try (Cursor enqueued = downloads.query(new DownloadManager.Query())) {
            while (enqueued.moveToNext()) {
                if (url.equals(enqueued.getString(enqueued.getColumnIndex(DownloadManager.COLUMN_URI)))) {
                    id = enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
                }
            }
        }
        assertNotEquals("enqueued " + url, -1, id);
        // The status set on the shadow request (successful or failed) decides whether the app goes
        // on to install the file.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status);
        // as on a box, the public Download directory lies in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), Uri.parse(url).getLastPathSegment());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), apk(url));
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // the receiver runs on ConfigurationHelper's own thread: wait until it has
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("HandlerThread") && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }

    private Intent nextInstall() {
        Intent intent = nextStartedActivity(activity);
        // Only an ACTION_VIEW intent counts as an install; no started activity, or one with
        // another action, gives null.
        return intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) ? null : intent;
    }

    @Test
    public void theConfigurationUninstallsTheBlackListAndInstallsNewerApps() throws Exception {
        installApp("tv.n3_stb", 100);
        installApp("com.example.bad", 1);
        installApp("com.example.app", 1);
        // com.example.new is already at version 9, above the configured 5, so only com.example.app
        // (1 below 5) should be downloaded.
        installApp("com.example.new", 9);
        activity = startLauncher();
        idleUntilReady(activity);
        configure("{\"blacklist\":[{\"package_id\":\"com.example.bad\"}],"
                + "\"install\":[{\"url\":\"http://apps.example/apps/app-5.apk\",\"package_id\":\"com.example.app\",\"version_code\":5},"
                + "{\"url\":\"http://apps.example/apps/new-5.apk\",\"package_id\":\"com.example.new\",\"version_code\":5}]}");

        // The blacklisted package is removed by starting an ACTION_DELETE request with its package
        // uri.
        Intent uninstall = nextStartedActivity(activity);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.bad", uninstall.getDataString());

        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor enqueued = downloads.query(new DownloadManager.Query())) {
            assertEquals("only the older app is downloaded", 1, enqueued.getCount());
        }
        completeDownload("http://apps.example/apps/app-5.apk", DownloadManager.STATUS_SUCCESSFUL);
        // After a successful download, the install intent points at the file through the app's
        // fileprovider download path.
        assertEquals("content://tv.dorlanex.fileprovider/download/app-5.apk", nextInstall().getDataString());
    }

    @Test
    public void aFailedDownloadInstallsNothing() throws Exception {
        installApp("tv.n3_stb", 100);
        installApp("com.example.app", 1);
        activity = startLauncher();
        idleUntilReady(activity);
        configure("{\"install\":[{\"url\":\"http://apps.example/apps/app-5.apk\",\"package_id\":\"com.example.app\",\"version_code\":5}]}");
        // With STATUS_FAILED nothing is started, so nextInstall gives null.
        completeDownload("http://apps.example/apps/app-5.apk", DownloadManager.STATUS_FAILED);
        assertNull(nextInstall());
    }

    @Test
    public void anAppInTheForegroundIsInstalledWithTheInstallerScreenAfterTheUpperBound() throws Exception {
        installApp("tv.n3_stb", 100);
        installApp("com.example.app", 1);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.example.app", 1, null);
        // Marking com.example.app as a foreground process is what makes the install wait.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        activity = startLauncher();
        idleUntilReady(activity);
        // Delay 1000 ms and upper bound 3000 ms: 2500 ms after the download the install is still
        // held back, while the app stays in the foreground. By 3500 ms the upper bound has passed,
        // so the install starts anyway and the update subtitle shows.
        configure("{\"delay_time_ms\":1000,\"upper_bound_time_ms\":3000,"
                + "\"install\":[{\"url\":\"http://apps.example/apps/app-5.apk\",\"package_id\":\"com.example.app\",\"version_code\":5}]}");

        completeDownload("http://apps.example/apps/app-5.apk", DownloadManager.STATUS_SUCCESSFUL);
        idle(2500);
        assertNull("postponed while in the foreground", nextInstall());
        idle(1000);
        assertNotNull(nextInstall());
        assertTrue(shows(activity, R.string.subtitle_update_app));
    }

    private void startWithTheMediaAppsStartupBehavior(String behavior) {
        installApp("tv.n3_stb", 100);
        MediaAppProvider.startupBehavior = behavior;
        // The provider is registered under ProviderContract's authority before the launcher
        // starts, so the launcher can read the behaviour from it at start.
        Robolectric.setupContentProvider(MediaAppProvider.class, ProviderContract.CONTENT_AUTHORITY);
        // as on a start after the one that saw this launcher version: the first start after an update keeps the home screen
        app().getStartupBehavior().setIsNeedProcessStartupBehavior(true);
        activity = startLauncher();
    }

    @Test
    public void theMediaAppsProviderHasTheMediaAppStartedAtStart() {
        startWithTheMediaAppsStartupBehavior("launch_main_app");
        // With launch_main_app, the launcher starts the media app for a result instead of showing
        // its ready subtitle.
        idleUntil("the media app", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("tv.n3_stb", started.intent.getComponent().getPackageName());
        // The launcher also writes its own package id into the provider.
        assertEquals("tv.dorlanex", MediaAppProvider.launcherInfo.getAsString("launcher_package_id"));
        assertFalse(shows(activity, R.string.subtitle));

        // Returning RESULT_OK brings the launcher back to its ready home screen.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        idleUntilReady(activity);
    }

    @Test
    public void homescreenKeepsTheHomeScreen() {
        startWithTheMediaAppsStartupBehavior("homescreen");
        idleUntilReady(activity);
        // With homescreen, nothing is started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}

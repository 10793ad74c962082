package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import tv.dorlanex.R;

/** The Smotreshka variant (J15): the default-app choice and the configuration. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SmotreshkaTest extends LauncherTestCase {
    private final int build = ApplicationConfig.app;
    private MainActivity activity;

    @Before
    public void smotreshkaBuild() {
        ApplicationConfig.app = ApplicationConfig.APPLICATION_SMOTRESHKA;
    }

    @After
    public void previousBuild() {
        ApplicationConfig.app = build;
        MediaAppPackage.SetPackageName("tv.n3_stb");
    }

    private void configure(String json) throws Exception {
        Files.write(new File(app().getFilesDir(), "configuration.json").toPath(), json.getBytes());
        runTask("CONFIGURATION_TASK");
        idle(1000);
    }

    @Test
    public void theDefaultAppIsChosenAmongTheInstalledCandidates() throws Exception {
        installApp("tv.n3_stb", 100);
        installApp("com.example.player", 1);
        activity = startLauncher();
        idleUntilReady(activity);
        configure("{\"default_apps\":[{\"package_id\":\"tv.n3_stb\"},{\"package_id\":\"com.example.player\"}]}");

        activity.findViewById(R.id.SubtitleText).performLongClick();
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        RadioGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.radio_group);
        assertEquals(2, choices.getChildCount());
        RadioButton player = (RadioButton) choices.getChildAt(0);
        assertEquals("com.example.player", player.getText().toString());
        player.performClick();
        idle(1000);
        assertEquals("com.example.player", MediaAppPackage.GetPackageName());

        ShadowDialog.reset();
        configure("{\"default_apps\":[{\"package_id\":\"com.example.missing\"}]}");
        activity.findViewById(R.id.SubtitleText).performLongClick();
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull("no installed candidate, no choice", ShadowDialog.getLatestDialog());
    }

    @Test
    public void theConfigurationUninstallsTheBlackListAndDownloadsNewerApps() throws Exception {
        installApp("tv.n3_stb", 100);
        installApp("com.example.bad", 1);
        installApp("com.example.app", 1);
        activity = startLauncher();
        idleUntilReady(activity);
        configure("{\"blacklist\":[{\"package_id\":\"com.example.bad\"}],"
                + "\"install\":[{\"url\":\"http://apps.example/apps/app-5.apk\",\"package_id\":\"com.example.app\",\"version_code\":5}]}");

        Intent uninstall = nextStartedActivity(activity);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.bad", uninstall.getDataString());

        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor enqueued = downloads.query(new DownloadManager.Query())) {
            assertEquals(1, enqueued.getCount());
            enqueued.moveToFirst();
            assertEquals("http://apps.example/apps/app-5.apk", enqueued.getString(enqueued.getColumnIndex(DownloadManager.COLUMN_URI)));
        }
    }
}

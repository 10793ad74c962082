/*
 * Robolectric tests of the update prompt for the media app and the launcher. Publishing with a
 * last argument of 21000 gives the delay mode, with Update and Delay. Publishing with 30000 for
 * version 30000 gives the forced launcher mode without Delay. The prompt is triggered by running
 * the updater task by name.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;


import org.junit.Test;
import tv.dorlanex.R;

/** The update prompt: delay and forced modes, Update through SilentInstall, Delay and the 8-hour interval. */
public class AskUpdateTest extends LauncherTestCase {
    private MainActivity activity;

    private void startReady() {
        installApp("tv.n3_stb", 100);
        activity = startLauncher();
        idleUntilReady(activity);
    }

    @Test
    public void aNewerMediaAppIsOfferedAndUpdateInstallsIt() throws Exception {
        startReady();
        publish("/stb-app", "N3_stb", 30000, apk("media app"), 21000);
        runTask("MEDIAAPP_TASK");
        // The prompt appears only after the task has found and fetched the newer version.
        idleUntil("the prompt", () -> shows(activity, R.string.ask_update_title));
        assertTrue(shows(activity, R.string.ask_update_subtitle_delay));
        assertTrue(shows(activity, R.string.ask_update_delay));

        // OK on the default button starts the package installer, recognised by the APK MIME type.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("application/vnd.android.package-archive", nextStartedActivity(activity).getType());
    }

    @Test
    public void delayClosesThePromptForEightHours() throws Exception {
        startReady();
        publish("/stb-app", "N3_stb", 30000, apk("media app"), 21000);
        runTask("MEDIAAPP_TASK");
        idleUntil("the prompt", () -> shows(activity, R.string.ask_update_title));
        // LEFT moves focus to Delay, and OK on it closes the prompt.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        idleUntil("the prompt to close", () -> !shows(activity, R.string.ask_update_title));

        publish("/stb-app", "N3_stb", 30001, apk("media app 2"), 21000);
        runTask("MEDIAAPP_TASK");
        // Waits until the newer version has been seen, then idles two more seconds to show that no
        // prompt follows.
        idleUntil("the check", () -> app().getMediaappUpdater().currentVersionCode() == 30001);
        idle(2000);
        assertFalse("asked again within 8 hours", shows(activity, R.string.ask_update_title));

        long askedAt = app().getPreferences().getLong("mediaapp_last_time_updating", 0);
        // Moves the stored time back by 8 hours plus 1 ms; asked at T, it becomes T − 28,800,001,
        // so the interval has passed.
        app().getPreferences().edit().putLong("mediaapp_last_time_updating", askedAt - 8 * 3600_000L - 1).commit();
        publish("/stb-app", "N3_stb", 30002, apk("media app 3"), 21000);
        runTask("MEDIAAPP_TASK");
        idleUntil("the prompt after 8 hours", () -> shows(activity, R.string.ask_update_title));
    }

    @Test
    public void aForcedLauncherUpdateCannotBeClosedWithBack() throws Exception {
        startReady();
        publish("/launcher", "N3Launcher", 30000, apk("launcher"), 30000);
        runTask("LAUNCHER_TASK");
        idleUntil("the prompt", () -> shows(activity, R.string.ask_update_title_launcher));
        assertTrue(shows(activity, R.string.ask_update_subtitle_forced_launcher));
        assertFalse(shows(activity, R.string.ask_update_delay));

        // BACK must not close a forced prompt.
        pressKey(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(shows(activity, R.string.ask_update_title_launcher));
    }
}

/*
 * Robolectric tests of the About screen: which tab it opens on, cycling its tabs with DPAD_RIGHT,
 * closing it with BACK or a new MAIN intent, and installing a waiting launcher update from its
 * updating tab. The tab in view is told apart by whether a view unique to that tab is shown.
 * Setup, key presses and server publishing come from LauncherTestCase.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import tv.dorlanex.R;
import tv.sybedor.mediaapp_launcher.common.Command;

/** The About screen, opened from the "About" row of All Applications. */
public class AboutTest extends LauncherTestCase {
    private MainActivity activity;

    private boolean onServiceTab() {
        TextView copyright = activity.findViewById(R.id.AboutCopyright);
        return copyright != null && copyright.isShown();
    }

    /**
     * The updating tab is recognised by the current launcher version being shown.
     */
    private boolean onUpdatingTab() {
        TextView launcherVersion = activity.findViewById(R.id.CurrentLauncherVersion);
        return launcherVersion != null && launcherVersion.isShown();
    }

    @Test
    public void aboutStartsOnServiceCyclesItsTabsAndClosesWithBackOrHome() {
        installApp("tv.n3_stb", 100);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idleUntilReady(activity);
        openAbout(activity);
        assertTrue(onServiceTab());
        // Opening About must log the analytics event under the "AppMetrica" tag.
        assertTrue(ShadowLog.getLogsForTag("AppMetrica").stream().anyMatch(log -> log.msg.equals("event open_about_screen")));
        int year = Math.max(Calendar.getInstance().get(Calendar.YEAR), 2017);
        assertTrue(((TextView) activity.findViewById(R.id.AboutCopyright)).getText().toString().contains(Integer.toString(year)));
        // Opening About starts both the launcher minimum-version request and the signed firmware
        // request; the test waits for both.
        idleUntil("every check", () -> requested("/launcher/N3Launcher_min_supported_version_code.txt")
                && requested("/firmware/firmware_updates_2.json.sig"));

        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(onUpdatingTab());
        assertEquals("2.12.19", ((TextView) activity.findViewById(R.id.CurrentLauncherVersion)).getText().toString());
        // A reload command must leave the updating tab in view.
        app().getRouter().putCommand(Command.RELOAD_UPDATING_FRAGMENT);
        idle(1000);
        assertTrue(onUpdatingTab());
        // RIGHT goes from updating to diagnostics and then wraps back to service, so the screen
        // cycles three tabs.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(shows(activity, R.string.diagnostic_stb));
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(onServiceTab());

        pressKey(activity, KeyEvent.KEYCODE_BACK);
        idleUntil("About to close", () -> !onServiceTab());

        openAbout(activity);
        assertTrue(onServiceTab());
        // A new MAIN intent to the running launcher is what the HOME key delivers.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        idleUntil("About to close on HOME", () -> !onServiceTab());
    }

    @Test
    public void aWaitingUpdateOpensOnUpdatingAndItsButtonInstalls() throws Exception {
        installApp("tv.n3_stb", 100);
        activity = startLauncher();
        idleUntilReady(activity);
        // Records an update time of now before the update is published, so the new launcher is
        // downloaded without a prompt.
        app().getPreferences().edit().putLong("launcher_last_time_updating", System.currentTimeMillis()).commit();
        publish("/launcher", "N3Launcher", 30000, apk("launcher"), 21000);
        runTask("LAUNCHER_TASK");
        // The updater's version code reaching 30000 marks the download as finished.
        idleUntil("the download", () -> app().getLauncherUpdater().currentVersionCode() == 30000);
        openAbout(activity);
        // With an update waiting, About opens on the updating tab rather than the service tab.
        assertTrue(onUpdatingTab());
        assertFalse(onServiceTab());

        // DOWN, RIGHT and CENTER reach and press the install button on the updating tab.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent installer = nextStartedActivity(activity);
        // The installer intent must point at the downloaded N3Launcher.apk.
        assertTrue(installer.getDataString(), installer.getDataString().endsWith("N3Launcher.apk"));
    }
}

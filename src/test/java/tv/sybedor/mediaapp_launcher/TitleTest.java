/*
 * Covers the title screen's environment check and its outcomes: the ready title, and the
 * wrong-time, no-internet, no-service and missing-media-app titles. It also checks what OK opens
 * in each state, the watchdog's repeat time check and the title's state machine on its own. Each
 * case is set up through the test server's timestamp answer, the network shadow or the installed
 * packages before or while the launcher runs.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import tv.dorlanex.R;
import tv.sybedor.mediaapp_launcher.title.StateMachine;
import tv.sybedor.mediaapp_launcher.title.TitleController.Event;
import tv.sybedor.mediaapp_launcher.title.TitleController.State;

/** The environment check and the title's states, opening the media app, the settings shortcut. */
public class TitleTest extends LauncherTestCase {
    @Test
    public void currentTimeWithTheMediaAppGivesTheReadyTitleAndOkOpensTheMediaApp() {
        installApp("tv.n3_stb", 100);
        MainActivity activity = startLauncher();
        idleUntilReady(activity);
        // With the server time current and the media app installed, the check ends on the ready
        // title.
        assertTrue(shows(activity, R.string.title));

        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent started = nextStartedActivity(activity);
        assertEquals("tv.n3_stb", started.getComponent().getPackageName());
    }

    @Test
    public void errorsShowOnlyAfterTheRetriesAndOkOpensTheSettings() {
        installApp("tv.n3_stb", 100);
        // Server time in seconds, two days (2 * 86400 s) behind the device clock, which the check
        // reports as the wrong time.
        server.timestamp = Long.toString(System.currentTimeMillis() / 1000 - 2 * 86400);
        MainActivity activity = startLauncher();
        // Fifteen seconds covers the retries, which must end before the error title shows.
        idle(15_000);
        assertFalse("3 errors are retried before the screen shows", shows(activity, R.string.title_error_time));
        idleUntil("the wrong-time title", () -> shows(activity, R.string.title_error_time));
        assertTrue(shows(activity, R.string.subtitle_error_time));

        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Without the settings app installed, OK falls back to the system date settings.
        assertEquals(Settings.ACTION_DATE_SETTINGS, nextStartedActivity(activity).getAction());

        // Once the settings app is installed, OK opens it on its TimeScreen.
        installApp("tv.n3.stb_settings", 1);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent settings = nextStartedActivity(activity);
        assertEquals("tv.n3.stb_settings", settings.getComponent().getPackageName());
        assertEquals("TimeScreen", settings.getStringExtra("screen"));
    }

    @Test
    public void noNetworkGivesTheNoInternetTitleAndOkOpensTheNetworkSettings() {
        ConnectivityManager connectivityManager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        MainActivity activity = startLauncher();
        idleUntil("the no-internet title", () -> shows(activity, R.string.title_error_internet));
        // While offline, the time is not even requested.
        assertFalse(requested("/timestamp"));

        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStartedActivity(activity).getAction());
    }

    @Test
    public void aMissingTimestampGivesTheNoServiceTitleAndOkChecksAgain() {
        // An empty timestamp answer leads to the no-service title.
        server.timestamp = "";
        MainActivity activity = startLauncher();
        idleUntil("the no-service title", () -> shows(activity, R.string.title_error_service));

        // With the timestamp set to null and the media app installed, the check that OK starts
        // again reaches the ready subtitle.
        server.timestamp = null;
        installApp("tv.n3_stb", 100);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        idleUntil("the ready title after the new check", () -> shows(activity, R.string.subtitle));
    }

    @Test
    public void aMissingMediaAppLoadsWithItsPercentageAndOkInstallsIt() throws Exception {
        MainActivity activity = startLauncher();
        // Without the media app installed, the title first shows the internet-error subtitle.
        idleUntil("the internet-error subtitle", () -> shows(activity, R.string.subtitle_internet_error));

        publish("/stb-app", "N3_stb", 30000, apk("media app"), 21000);
        // Once the media app is published, OK downloads it, and the subtitle shows 100% when the
        // download is done.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        idleUntil("the install state", () -> shows(activity, R.string.subtitle_install));
        assertTrue(visibleTexts(activity.getWindow().getDecorView()).contains("100%"));

        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // A second OK starts the installer with the APK mime type.
        assertEquals("application/vnd.android.package-archive", nextStartedActivity(activity).getType());
    }

    @Test
    public void theWatchdogChecksTheTimeAgainInTheReadyState() {
        installApp("tv.n3_stb", 100);
        MainActivity activity = startLauncher();
        idleUntilReady(activity);
        server.log.clear();
        // the watchdog looks every 15 s and checks again once the last check is more than 30 s old
        idleUntil("the watchdog's check", () -> requested("/timestamp"));
        idle(2000);
        // The watchdog's fresh check, answered with a good time, leaves the ready subtitle in
        // place.
        assertTrue("a good answer keeps the ready title", shows(activity, R.string.subtitle));
    }

    /** The title's state machine acts on events between start and stop only. */
    @Test
    public void aStoppedStateMachineLeavesItsEvents() {
        List<String> changes = new ArrayList<>();
        // The anonymous subclass records each transition as prev>new.
        StateMachine<State, Event> machine = new StateMachine<State, Event>() {
            @Override
            public void stateChanged(State prev, State newState) {
                changes.add(prev + ">" + newState);
            }
        };
        machine.addState(State.IDLE, Event.START, State.CHECK_ENV, null);
        machine.addState(State.CHECK_ENV, Event.TO_READY_STATE, State.READY, null);
        machine.setCurrentState(State.IDLE);
        machine.start();
        machine.postEvent(Event.START);
        shadowOf(Looper.getMainLooper()).idle();
        // Events posted after stop are dropped, so TO_READY_STATE never leads to READY.
        machine.stop();
        machine.postEvent(Event.TO_READY_STATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("IDLE>CHECK_ENV"), changes);
    }
}

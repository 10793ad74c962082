/*
 * Drives the app from outside, as other apps and the system would. It sends scheduler and package
 * broadcasts, lets the alarms fire as the clock moves, reads and writes the UpdatesProvider
 * through the ContentResolver and scans the log for AppMetrica events. Network checks are observed
 * only through the paths the test server logged, so each step clears server.log before the
 * requests it asserts on.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import tv.dorlanex.R;
import tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract;

/** What other apps and the system call: scheduler broadcasts, UpdatesProvider, package changes, analytics. */
public class SystemCallsTest extends LauncherTestCase {
    private static final String FIRMWARE_LIST = "/firmware/firmware_updates_2.json.sig";
    private static final String LAUNCHER_CHECK = "/launcher/N3Launcher_min_supported_version_code.txt";

    private static void broadcast(Intent intent) {
        // Setting the package makes the broadcast explicit to the app's own receivers; the idle
        // lets the task it starts begin.
        intent.setPackage(app().getPackageName());
        app().sendBroadcast(intent);
        idle(1000);
    }

    @Test
    public void schedulerBroadcastsRunTheirTasks() {
        startLauncher();
        idle(1000);
        server.log.clear();
        // An unknown task name must pass without effect or failure before the real tasks are sent.
        broadcast(new Intent("scheduler_action").putExtra("task_name", "UNKNOWN_TASK"));
        // A one_time firmware task requests the firmware list and nothing else, so the launcher
        // check stays unrequested.
        broadcast(new Intent("scheduler_action").putExtra("task_name", "FIRMWARE_TASK").putExtra("action_type", "one_time"));
        idleUntil("the firmware check", () -> requested(FIRMWARE_LIST));
        assertFalse(requested(LAUNCHER_CHECK));

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        int armed = shadowOf(alarms).getScheduledAlarms().size();
        // A periodic run re-arms its own alarm rather than adding one, so the count stays the
        // same.
        broadcast(new Intent("scheduler_action").putExtra("task_name", "FIRMWARE_TASK").putExtra("action_type", "periodic"));
        assertEquals("re-armed", armed, shadowOf(alarms).getScheduledAlarms().size());

        // The tasks action runs every check, the launcher and background checks among them.
        broadcast(new Intent("tasks"));
        idleUntil("every check", () -> requested(LAUNCHER_CHECK) && requested("/launcher/backgrounds/backgrounds.properties.sig"));

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the tasks action requests nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.log.clear();
        broadcast(new Intent("tasks"));
        idle(2000);
        assertFalse(requested(LAUNCHER_CHECK));
    }

    @Test
    public void theAlarmsFireTheTasksWhenTheirTimeComes() {
        // Auto-schedule makes alarms fire once the simulated clock passes their time.
        ShadowAlarmManager.setAutoSchedule(true);
        startLauncher();
        idle(61_000);
        server.log.clear();
        // Thirteen hours is past the times of the launcher and firmware alarms, so both checks
        // run.
        ShadowSystemClock.advanceBy(Duration.ofHours(13));
        idleUntil("the periodic checks", () -> requested(LAUNCHER_CHECK) && requested(FIRMWARE_LIST));

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        int armed = shadowOf(alarms).getScheduledAlarms().size();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShadowSystemClock.advanceBy(Duration.ofHours(13));
        idle(1000);
        // Offline, the fired alarms still re-arm themselves, so the count is unchanged.
        assertEquals("offline, the alarms that fire are armed again", armed, shadowOf(alarms).getScheduledAlarms().size());
    }

    /**
     * Collapses each row into name mapped to cur|new|has, for example 2.12.19|2.13.0|1.
     * has_updates is read as an int, so true shows as 1.
     */
    private static Map<String, String> rows(Uri uri) {
        Map<String, String> rows = new HashMap<>();
        try (Cursor cursor = app().getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("cur_version")) + "|"
                                + cursor.getString(cursor.getColumnIndex("new_version")) + "|"
                                + cursor.getInt(cursor.getColumnIndex("has_updates")));
            }
        }
        return rows;
    }

    @Test
    public void otherAppsReadTheUpdatesAsTheUpdatersReportThem() throws Exception {
        installApp("tv.n3_stb", 100);
        installApp("tv.n3.stb_settings", 1);
        startLauncher();
        idle(1000);
        Map<String, String> rows = rows(UpdatesProviderContract.baseUri());
        // At start, the launcher row holds its installed version, an empty new version and no
        // update.
        assertEquals("2.12.19||0", rows.get("launcher"));
        assertTrue(rows.containsKey("firmware"));

        // Publishing version code 30000 gives the launcher task a newer version to find.
        publish("/launcher", "N3Launcher", 30000, apk("launcher"), 21000);
        runTask("LAUNCHER_TASK");
        // Once the task has found it, the launcher uri reports 2.13.0 as the new version, with
        // has_updates set to 1.
        idleUntil("the new version", () -> "2.12.19|2.13.0|1".equals(rows(UpdatesProviderContract.launcherUri()).get("launcher")));
    }

    @Test
    public void theProviderWritesOnItsUrisAndRefusesOthers() {
        ContentResolver resolver = app().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("name", "settings");
        values.put("cur_version", "1.0");
        values.put("new_version", "");
        values.put("has_updates", false);
        // Inserts go to the base uri, the only uri insert accepts.
        resolver.insert(UpdatesProviderContract.baseUri(), values);
        values.put("new_version", "2.0");
        values.put("has_updates", true);
        // Update and delete on the settings uri touch the settings row only, hence a count of 1.
        assertEquals(1, resolver.update(UpdatesProviderContract.settingsUri(), values, null, null));
        assertEquals("1.0|2.0|1", rows(UpdatesProviderContract.settingsUri()).get("settings"));
        assertEquals(1, resolver.delete(UpdatesProviderContract.settingsUri(), null, null));
        assertFalse(rows(UpdatesProviderContract.baseUri()).containsKey("settings"));
        try {
            // Inserting on a per-app uri throws UnsupportedOperationException.
            resolver.insert(UpdatesProviderContract.settingsUri(), values);
            fail("insert takes the updates uri only");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // Any path the provider does not know is refused, queries included.
            resolver.query(Uri.parse("content://" + UpdatesProviderContract.CONTENT_AUTHORITY + "/other"), null, null, null, null);
            fail("another uri is refused");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void theSettingsAppReplacedIsRelaunchedUnlessTheLauncherInstalledIt() {
        installApp("tv.n3.stb_settings", 1);
        MainActivity activity = startLauncher();
        idle(1000);
        // The broadcast carries the settings app's package uri, as the system sends on a
        // reinstall.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:tv.n3.stb_settings"));
        app().sendBroadcast(replaced);
        idle(100);
        // By default, a replaced settings app is started again.
        assertEquals("tv.n3.stb_settings", nextStartedActivity(activity).getComponent().getPackageName());

        // After this flag is cleared, the same broadcast starts nothing.
        app().getSettingsAppInstaller().setIsNeedLaunchSettingsApp(false);
        app().sendBroadcast(replaced);
        idle(100);
        assertNull(nextStartedActivity(activity));
    }

    private static boolean reported(String event) {
        // Events are detected by scanning the log entries under the AppMetrica tag for the given
        // text.
        return ShadowLog.getLogsForTag("AppMetrica").stream().anyMatch(log -> log.msg.contains(event));
    }

    @Test
    public void theAnalyticsEventsReachAppMetrica() {
        installApp("tv.n3_stb", 100);
        installApp("com.example.one", 1);
        MainActivity activity = startLauncher();
        idleUntilReady(activity);
        // OK opens the media app; the app_session event and the installed-app list are expected to
        // be logged afterwards.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        idleUntil("the events", () -> reported("com.example.one={") && reported("event app_session {tv.n3_stb="));
        // Activation is logged with the configured API key.
        assertTrue(reported("activate YOUR_APPMETRICA_API_KEY"));
        // The main app and its version are reported, with version code 100 shown as v100.
        assertTrue(reported("main_app=tv.n3_stb, main_app_version=v100"));
    }
}

/*
 * Starts the launcher with the default setup and checks four things: the router exists, the bottom
 * background is drawn, the loading title shows and the expected number of alarms is scheduled. It
 * then idles past a minute and checks that the clock shows text and that the server log holds each
 * of the listed check paths.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import tv.dorlanex.R;

public class StartTest extends LauncherTestCase {
    @Test
    public void startShowsTheHomeScreenAndEveryCheckAsksTheServer() {
        MainActivity activity = startLauncher();
        idle(1000);

        assertNotNull(app().getRouter());
        assertNotNull(((ImageView) activity.findViewById(R.id.BgBottom)).getDrawable());
        assertTrue(shows(activity, R.string.title_loading));
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The count of alarms the start schedules; adding or removing a scheduled task changes it.
        assertEquals(11, shadowOf(alarmManager).getScheduledAlarms().size());

        // A minute of idling lets the delayed first checks run before the log is read.
        idle(61_000);
        String[] checks = {
                "/timestamp",
                "/launcher/N3Launcher_min_supported_version_code.txt",
                "/stb-app/N3_stb_min_supported_version_code.txt",
                "/launcher/AppSettings/N3Settings_min_supported_version_code.txt",
                "/firmware/firmware_updates_2.json.sig",
                "/launcher/backgrounds/backgrounds.properties.sig",
                "/launcher/app_filter/app_filter.json.sig",
                "/firmware/google_play_services_update.json.sig",
        };
        assertTrue(((TextView) activity.findViewById(R.id.Hours)).getText().length() > 0);
        for (String check : checks) {
            // The server log in the message shows what was requested when a path is missing.
            assertTrue(check + " in " + server.log, requested(check));
        }
    }
}

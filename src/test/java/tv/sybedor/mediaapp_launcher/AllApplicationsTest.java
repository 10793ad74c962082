/*
 * Robolectric tests of the All Applications list: its rows and what OK does on them, the signed
 * app filter that orders and hides apps, and uninstalling black-listed apps. Each test installs
 * the same four packages and starts the launcher. The list is opened with MENU and read from its
 * laid-out rows.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import tv.dorlanex.R;
import tv.sybedor.mediaapp_launcher.applications.IconSwitcher;

/** All Applications, the app filter and the black list. */
public class AllApplicationsTest extends LauncherTestCase {
    /**
     * Server path of the app filter; serveSigned publishes it together with a signature.
     */
    private static final String FILTER = "/launcher/app_filter/app_filter.json";

    private MainActivity activity;

    /**
     * Of the four packages only the two example apps appear beside the About row, as the first
     * test asserts.
     */
    private void startWithApps() {
        installApp("tv.n3_stb", 100);
        installApp("com.google.android.gms", 100);
        installApp("com.example.one", 1);
        installApp("com.example.two", 1);
        activity = startLauncher();
        idleUntilReady(activity);
    }

    /**
     * Reads the names of the child views, that is the rows laid out, not the adapter's items.
     */
    private List<String> openList() {
        pressKey(activity, KeyEvent.KEYCODE_MENU);
        ListView list = activity.findViewById(R.id.AllApplicationsList);
        assertNotNull("the list is shown", list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.ApplicationName)).getText().toString());
        }
        return names;
    }

    /**
     * Every filter built here black-lists com.example.one and sets show_other; only the white list
     * varies.
     */
    private String filter(String json) {
        return "{\"white_list\":" + json + ",\"black_list\":[\"com.example.one\"],\"show_other\":true}";
    }

    @Test
    public void theListShowsAboutAndTheLaunchableAppsAndOkLaunchesOrOpensAbout() {
        startWithApps();
        List<String> names = openList();
        assertEquals(activity.getString(R.string.about_service), names.get(0));
        assertEquals(3, names.size());
        assertTrue(names.contains("com.example.one") && names.contains("com.example.two"));
        ListView list = activity.findViewById(R.id.AllApplicationsList);
        // Icons load asynchronously; the wait ends once the second row's IconSwitcher has a
        // drawable in its first child.
        idleUntil("the icons", () -> ((ImageView) ((IconSwitcher) list.getChildAt(1).findViewById(R.id.ApplicationIcon))
                .getChildAt(0)).getDrawable() != null);

        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN); // the first key brings the list's selection back, as on a box
        assertEquals(1, list.getSelectedItemPosition());
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // OK on row 1 launches that row's app.
        assertEquals(names.get(1), nextStartedActivity(activity).getComponent().getPackageName());

        openList();
        // DOWN then UP returns to the About row, and OK there opens About on its updating text.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_UP);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shows(activity, R.string.about_updating));
    }

    @Test
    public void theSignedFilterOrdersAndHidesAppsAndABadSignatureKeepsIt() throws Exception {
        // With two white-listed and one black-listed, the list becomes About then com.example.two.
        serveSigned(FILTER, filter("[\"com.example.two\"]").getBytes());
        startWithApps();
        idleUntil("the filter", () -> requested(FILTER));
        idle(1000);
        assertEquals(List.of(activity.getString(R.string.about_service), "com.example.two"), openList());
        pressKey(activity, KeyEvent.KEYCODE_BACK);

        // The signed body is overwritten unsigned, so its signature no longer matches and the
        // earlier filter must stay.
        serveSigned(FILTER, filter("[]").getBytes());
        serve(FILTER, "{\"white_list\":[],\"black_list\":[],\"show_other\":true}".getBytes());
        // The log is cleared so that requested() sees only the new fetch.
        server.log.clear();
        runTask("APP_FILTER");
        idleUntil("the filter", () -> requested(FILTER));
        idle(1000);
        assertEquals(List.of(activity.getString(R.string.about_service), "com.example.two"), openList());
    }

    @Test
    public void blackListedAppsAreUninstalledWhenAPackageChanges() throws Exception {
        serveSigned(FILTER, filter("[]").getBytes());
        startWithApps();
        idleUntil("the filter", () -> requested(FILTER));
        idle(1000);

        // A package change triggers the black-list check, which asks to delete com.example.one.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.three")));
        idle(100);
        Intent uninstall = nextStartedActivity(activity);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.one", uninstall.getDataString());
    }
}

/*
 * Exercises launcher jobs fed by signed JSON lists on the test server: updating the services
 * package, the app manager's installs and removals, and the ADB switch. Each job starts with
 * runTask and is observed through the shown prompt, the pm command log, the server's request log
 * or Settings.Global. The lists key their entries on model BOX303NA and firmware 20230101,
 * matching the BOX device string; the unknown-model test sets no device, so no app manager list is
 * asked for.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.KeyEvent;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.disposables.Disposable;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import tv.dorlanex.R;
import tv.sybedor.mediaapp_launcher.googleserv_updater.Result;

/** The jobs the signed server lists drive: Google Play services, the app manager, the ADB switch. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServerListsTest extends LauncherTestCase {
    /**
     * Its model part matches BOX303NA in the lists and its version 20230101.
     */
    private static final String BOX = "smbox303NA rk312x 20230101";
    private static final String GS_LIST = "/firmware/google_play_services_update.json";
    private static final String ADB_LIST = "/firmware/adb_checker.json";
    /**
     * The app manager list is named after the model.
     */
    private static final String APP_MANAGER_LIST = "/launcher/app_manager/BOX303NA.json";

    private MainActivity activity;

    /**
     * Installs a launchable app, starts the launcher and waits for the ready title.
     */
    private void startReady() {
        installApp("tv.n3_stb", 100);
        activity = startLauncher();
        idleUntilReady(activity);
    }

    /**
     * One entry offering services version 200 from gms/gms-200.apk to boxes with version 100 on
     * firmware 20230101; the MD5 ties it to the served apk.
     */
    private String gsList(byte[] apk) throws Exception {
        return "[{\"model\":\"BOX303NA\",\"firmware_versions\":[20230101],\"from_google_play_services_version\":[100],"
                + "\"path_to_new_services\":\"gms/gms-200.apk\",\"version_of_new_services\":200,\"md5\":\"" + md5(apk) + "\",\"forced\":false}]";
    }

    @Test
    public void googlePlayServicesAreDownloadedOfferedAndInstalled() throws Exception {
        setDevice(BOX, "Lifestream");
        installApp("com.google.android.gms", 100);
        installApp("com.android.vending", 1); // without the Play Store the services count as invalid
        byte[] apk = apk("gms");
        serve("/firmware/gms/gms-200.apk", apk);
        serveSigned(GS_LIST, gsList(apk).getBytes());
        startReady();

        runTask("GOOGLE_SERVICE_TASK");
        // Both the services prompt title and its delay subtitle must be shown.
        idleUntil("the prompt", () -> shows(activity, R.string.ask_update_title_google_services));
        assertTrue(shows(activity, R.string.ask_update_subtitle_delay_google_services));
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // The downloaded file reaches pm as google_service.apk, as the pm log records.
        idleUntil("pm install", () -> pmCommands().contains("google_service.apk"));
    }

    @Test
    public void withoutGooglePlayServicesTheyCantBeUpdated() throws Exception {
        setDevice(BOX, "Lifestream");
        byte[] apk = apk("gms");
        serve("/firmware/gms/gms-200.apk", apk);
        serveSigned(GS_LIST, gsList(apk).getBytes());
        startLauncher();
        // No services package is installed here, so the updater must end with CANT_UPDATE_SERVICE.
        AtomicReference<Result> result = new AtomicReference<>();
        Disposable subscription = app().getGoogleServiceUpdater().getResult().subscribe(result::set);
        runTask("GOOGLE_SERVICE_TASK");
        idleUntil("the result", () -> result.get() == Result.CANT_UPDATE_SERVICE);
        subscription.dispose();
        // And the apk is never fetched from the server.
        assertFalse(requested("/firmware/gms/gms-200.apk"));
    }

    @Test
    public void theAppManagerInstallsAndUninstallsWithoutAsking() throws Exception {
        setDevice(BOX, "Lifestream");
        // One package to raise to version 2 and one the list flags delete_from_device.
        installApp("com.example.one", 1);
        installApp("com.example.old", 1);
        byte[] apk = apk("one 2");
        serve("/launcher/apps/one-2.apk", apk);
        serveSigned(APP_MANAGER_LIST, ("[{\"package_id\":\"com.example.one\",\"path_to_apk\":\"apps/one-2.apk\",\"version_code\":2,"
                + "\"md5\":\"" + md5(apk) + "\"},{\"package_id\":\"com.example.old\",\"delete_from_device\":true}]").getBytes());
        startReady();

        runTask("APP_MANAGER_TASK");
        // Both actions must reach pm with no key pressed: an install of apk_to_update.apk with
        // installer tv.dorlanex, and an uninstall of com.example.old.
        idleUntil("pm install and uninstall", () -> pmCommands().contains("pm install -r -i tv.dorlanex ")
                && pmCommands().contains("apk_to_update.apk") && pmCommands().contains("pm uninstall com.example.old"));
    }

    @Test
    public void anUnknownModelAsksNoAppManagerList() {
        // No setDevice, so the device string names no model the app knows.
        startLauncher();
        runTask("APP_MANAGER_TASK");
        idle(2000);
        // The request log is the failure message, to show what was asked.
        assertFalse(server.log.toString(), server.log.stream().anyMatch(line -> line.contains("/launcher/app_manager/")));
    }

    private int adbEnabled() {
        // Returns -1 when the setting is absent.
        return Settings.Global.getInt(app().getContentResolver(), Settings.Global.ADB_ENABLED, -1);
    }

    /**
     * Sets ADB_ENABLED to the opposite of the expected value (0 for expected 1, and the reverse),
     * runs the check and waits for the .sig request, then for the value to flip; clearing the log
     * first makes the .sig wait see only this run.
     */
    private void checkAdb(int expected) {
        server.log.clear();
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.ADB_ENABLED, 1 - expected);
        runTask("ADB_CHECKER_TASK");
        idleUntil("the ADB check", () -> requested(ADB_LIST + ".sig"));
        idleUntil("ADB_ENABLED=" + expected, () -> adbEnabled() == expected);
    }

    @Test
    public void theAdbSwitchFollowsTheSignedList() throws Exception {
        setDevice(BOX, "Lifestream");
        startLauncher();
        String list = "[{\"model\":\"BOX303NA\",\"firmware_versions\":[20230101]}]";
        serveSigned(ADB_LIST, list.getBytes());
        // Model and version match: ADB is switched on and the checker reports SUCCESS.
        checkAdb(1);
        idleUntil("the check's success", () -> app().getAdbChecker().getResult().blockingFirst()
                == tv.sybedor.mediaapp_launcher.adb_checker.Result.SUCCESS);

        // A list with no entry for this model turns ADB off.
        serveSigned(ADB_LIST, "[{\"model\":\"BOX305NA\"}]".getBytes());
        checkAdb(0);

        // Signed, then rewritten with a trailing space: the signature fails and ADB goes off.
        serveSigned(ADB_LIST, list.getBytes());
        serve(ADB_LIST, (list + " ").getBytes());
        checkAdb(0);

        // An empty signature and a deleted list: the check still ends with ADB off.
        serveSigned(ADB_LIST, list.getBytes());
        serve(ADB_LIST + ".sig", new byte[0]);
        new java.io.File(server.root, ADB_LIST).delete();
        checkAdb(0);
        assertEquals(0, adbEnabled());
    }
}

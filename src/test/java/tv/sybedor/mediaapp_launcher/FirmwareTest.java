/*
 * Drives the launcher's firmware updater end to end against files on the test server: a signed
 * JSON list names a target build and zip with its MD5, and check() runs the firmware task and
 * waits for the updater's Result. One test walks the list through several rejections (model, zero
 * fraction, MAC filter, MD5, broken signature) before the accepted case, which must leave ota.zip
 * in the files dir and a provider row. Three tests start from a downloaded update and reach the
 * update screen through the prompt, InstallService or About. The last builds a signature checker
 * with a key that cannot be read.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.reactivex.disposables.Disposable;
import okhttp3.OkHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import tv.dorlanex.R;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareSignatureChecker;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.Loader;
import tv.sybedor.mediaapp_launcher.updates_provider.UpdatesProviderContract;
import tv.sybedor.signature_tool.SignatureChecker;

/** The firmware update on a box905w2: the signed list, the download, the prompt and the A/B install. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FirmwareTest extends LauncherTestCase {
    /**
     * Where the app fetches the update list; serveSigned also writes LIST + ".sig" beside it.
     */
    private static final String LIST = "/firmware/firmware_updates_2.json";
    /**
     * The zip path relative to /firmware/, as firmware_file in the list names it; setUp serves the
     * package at /firmware/ + FILE.
     */
    private static final String FILE = "box905/ota-20240101.zip";

    /**
     * The package setUp builds; its MD5 goes into a correct list, so that list and the served zip
     * agree.
     */
    private byte[] ota;

    /** An A/B update package: a stored payload.bin and its properties. */
    private static byte[] ota() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] payload = new byte[4096];
            ZipEntry entry = new ZipEntry("payload.bin");
            // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // throws; the payload is 4096 zero bytes.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(payload.length);
            CRC32 crc = new CRC32();
            crc.update(payload);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(payload);
            // This entry keeps the default DEFLATED method, which works out size and CRC itself;
            // FILE_SIZE=4096 matches the payload length.
            zip.putNextEntry(new ZipEntry("payload_properties.txt"));
            zip.write("FILE_HASH=abc\nFILE_SIZE=4096\n".getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * One entry taking firmware_version 20230101 to 20240101; setUp's device string carries
     * 20230101, so model, md5, fraction_of_users and the ethernet MAC filter file decide the
     * outcome, while the wifi filter is always empty.
     */
    private String list(String model, String md5, double fraction, String macFilter) {
        return "[{\"from\":{\"branded_model\":\"n3box905\",\"model\":\"" + model + "\",\"firmware_version\":20230101,"
                + "\"launcher_key\":\"default\",\"ethernet_mac_filter_file\":\"" + macFilter + "\",\"wifi_mac_filter_file\":\"\"},"
                + "\"to\":{\"firmware_version\":20240101,\"firmware_file\":\"" + FILE + "\",\"firmware_file_md5\":\"" + md5 + "\"},"
                + "\"method\":\"box905w2\",\"forced\":false,\"fraction_of_users\":" + fraction + "}]";
    }

    /**
     * Each call rewrites and re-signs the list, so a later publish undoes an earlier tampered
     * copy.
     */
    private void publish(String model, String md5, double fraction, String macFilter) throws Exception {
        serveSigned(LIST, list(model, md5, fraction, macFilter).getBytes());
    }

    private void setUp() throws Exception {
        setDevice("n3box905 RQ2A.210505.003 20230101", "Lifestream");
        ota = ota();
        serve("/firmware/" + FILE, ota);
    }

    private static Result check() {
        AtomicReference<Result> result = new AtomicReference<>(Result.NOT_READY);
        Disposable subscription = app().getFirmwareUpdater().getResult().subscribe(result::set);
        // Reset after subscribing: should the stream hand over a value left from an earlier check,
        // the wait below still sees only what this run produces.
        result.set(Result.NOT_READY);
        runTask("FIRMWARE_TASK");
        // Waits for a result and for the updater to stop checking, so a following check in the
        // same test does not start while this one runs.
        idleUntil("the firmware check", () -> result.get() != Result.NOT_READY && !app().getFirmwareUpdater().isChecking());
        // Disposing stops later emissions from writing into the returned value.
        subscription.dispose();
        return result.get();
    }

    private File otaFile() {
        // Where the download is stored; the tests read its presence to tell whether a package was
        // kept.
        return new File(app().getFilesDir(), "ota.zip");
    }

    @Test
    public void aMatchingEntryIsDownloadedAndTheMistakesInstallNothing() throws Exception {
        setUp();
        startLauncher();
        // Lets start-up work settle before the first explicit check.
        idle(1000);
        String md5 = md5(ota);
        publish("BOX303NA", md5, 1.0, "");
        // Only the model differs from the device, so no entry applies.
        assertEquals(Result.FIRMWARE_NOT_FOUND_IN_LIST, check());
        publish("BOX905W2", md5, 0.0, "");
        // A fraction_of_users of 0.0 puts no device into the rollout.
        assertEquals(Result.FIRMWARE_UPDATE_UNAVAILABLE_FOR_DEVICE, check());
        // The filter file holds one MAC range; the assertion below expects the device's MAC
        // outside it.
        serve("/firmware/macs.txt", "00:00:5e:00:53:01 - 00:00:5e:00:53:ff\n".getBytes());
        publish("BOX905W2", md5, 1.0, "macs.txt");
        assertEquals(Result.HAS_OTHER_MAC, check());
        // The MD5 of a single zero byte cannot match the served zip, and the failed download must
        // not be left on disk.
        publish("BOX905W2", md5(new byte[1]), 1.0, "");
        assertEquals(Result.FIRMWARE_MD5_ERROR, check());
        assertFalse(otaFile().exists());
        publish("BOX905W2", md5, 1.0, "");
        // The list is signed first, then rewritten with one trailing space, so the .sig no longer
        // matches the bytes served.
        serve(LIST, (list("BOX905W2", md5, 1.0, "") + " ").getBytes());
        assertEquals(Result.SIGNATURE_NOT_VALID, check());
        assertFalse(otaFile().exists());

        // Re-signing the unchanged list restores a valid pair.
        publish("BOX905W2", md5, 1.0, "");
        assertEquals(Result.READY_TO_UPDATE, check());
        assertTrue(otaFile().exists());
        // The provider row gets its own wait after the result; it must name 20240101 with
        // has_updates 1.
        idleUntil("the provider's firmware row", () -> {
            try (Cursor cursor = app().getContentResolver().query(UpdatesProviderContract.firmwareUri(), null, null, null, null)) {
                return cursor.moveToFirst() && "20240101".equals(cursor.getString(cursor.getColumnIndex("new_version")))
                        && cursor.getInt(cursor.getColumnIndex("has_updates")) == 1;
            }
        });
    }

    /** On the ready title, a downloaded firmware opens the update prompt. */
    private MainActivity promptForTheReadyUpdate() throws Exception {
        setUp();
        // A launchable package installed before start, with a MAIN/LAUNCHER activity, as the other
        // ready-title tests set up.
        installApp("tv.n3_stb", 100);
        publish("BOX905W2", md5(ota), 1.0, "");
        MainActivity activity = startLauncher();
        idleUntilReady(activity);
        // The check after the ready title downloads the update; the prompt is then expected
        // without any key.
        assertEquals(Result.READY_TO_UPDATE, check());
        idleUntil("the prompt", () -> shows(activity, R.string.ask_update_title_firmware));
        return activity;
    }

    @Test
    public void theReadyUpdateIsOfferedAndInstalledThroughTheUpdateEngine() throws Exception {
        MainActivity activity = promptForTheReadyUpdate();

        // Centre accepts the prompt's focused choice.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shows(activity, R.string.system_software_update_title));
        PowerManager powerManager = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        // The install counts as done when PowerManager has rebooted exactly once; the update
        // engine must have been given the downloaded ota.zip.
        idleUntil("the reboot", () -> shadowOf(powerManager).getTimesRebooted() == 1);
        assertTrue(tv.sybedor.stubs.ShadowUpdateEngine.lastPayloadUrl.endsWith("/ota.zip"));
    }

    @Test
    public void installServiceStartsTheFirmwareInstall() throws Exception {
        setUp();
        publish("BOX905W2", md5(ota), 1.0, "");
        MainActivity activity = startLauncher();
        assertEquals(Result.READY_TO_UPDATE, check());
        // FIRMWARE_NAME in APP_TYPE_KEY makes the service start the firmware install with no key
        // pressed.
        Intent request = new Intent(app(), InstallService.class).putExtra(InstallServiceContract.APP_TYPE_KEY, InstallServiceContract.FIRMWARE_NAME);
        Robolectric.buildService(InstallService.class, request).create().startCommand(0, 1);
        idleUntil("the update screen", () -> shows(activity, R.string.system_software_update_title));
    }

    @Test
    public void theAboutScreensFirmwareButtonStartsTheInstall() throws Exception {
        MainActivity activity = promptForTheReadyUpdate();
        // Left then centre takes the prompt's other button, which closes it while the update stays
        // waiting.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        idleUntil("the prompt to close", () -> !shows(activity, R.string.ask_update_title_firmware));

        openAbout(activity);
        assertTrue("a waiting update opens the Updating tab", activity.findViewById(R.id.UpdateFirmware).isShown());
        // From the Updating tab, down, right, right and centre reach the firmware button.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        idleUntil("the update screen", () -> shows(activity, R.string.system_software_update_title));
    }

    /** With a public key that no security provider reads, the list counts as not signed. */
    @Test
    public void aKeyNoProviderReadsVerifiesNothing() throws Exception {
        // An empty list with a valid signature, so a false result can come only from the key.
        serveSigned(LIST, "[]".getBytes());
        FirmwareSignatureChecker checker = new FirmwareSignatureChecker.Builder()
                .loader(new Loader(new OkHttpClient(), null))
                .signatureChecker(new SignatureChecker(null))
                .versionFileUrl("http://fw-updates.example" + LIST)
                .signatureFileUrl("http://fw-updates.example" + LIST + ".sig")
                .publicKey("not a key".getBytes())
                .build();
        // check() must return false instead of throwing when no provider reads the key.
        assertFalse(checker.check());
    }
}

/*
 * Checks GSUpdateInspector's Result for one-entry lists against a BOX303NA device on firmware
 * 20230101 with services version 100. Any of these expects UPDATES_NOT_FOUND_IN_LIST: another
 * model, a firmware list without 20230101, a from-version list without 100 or an empty one, or a
 * new version that is not above 100. Omitted lists don't restrict the match.
 */
package tv.sybedor.mediaapp_launcher.googleserv_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Google Play services list's match: model, firmware list, from-versions (missing: any, empty: none), newer version. */
@RunWith(RobolectricTestRunner.class)
public class GSUpdateInspectorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A null firmwares or fromVersions leaves that key out altogether. Other values go in as raw
     * JSON, such as "[20220101]".
     */
    private static String item(String model, String firmwares, String fromVersions, int newVersion) {
        return "[{\"model\":\"" + model + "\"" + (firmwares == null ? "" : ",\"firmware_versions\":" + firmwares)
                + (fromVersions == null ? "" : ",\"from_google_play_services_version\":" + fromVersions)
                + ",\"path_to_new_services\":\"gms.apk\",\"version_of_new_services\":" + newVersion + ",\"md5\":\"ab\",\"forced\":false}]";
    }

    @Test
    public void anEntryMatchesTheModelTheFirmwareAndTheInstalledVersion() throws Exception {
        GSLocalInfo device = new GSLocalInfo.Builder().model("BOX303NA").firmwareVersion(20230101).googleServiceVersion(100).build();
        // The second argument is the folder that is checked for the update info file after the
        // cases.
        GSUpdaterSettings settings = new GSUpdaterSettings("http://updates-firmware.example/firmware", folder.getRoot(), "n3_public.der");
        // The cases run in order against one settings folder. The 300 entry follows two matching
        // 200 entries and expects DOWNLOAD_AGAIN, not TRY_DOWNLOAD_APK.
        Object[][] cases = {
                {item("BOX305NA", null, null, 200), Result.UPDATES_NOT_FOUND_IN_LIST},
                {item("BOX303NA", "[20220101]", null, 200), Result.UPDATES_NOT_FOUND_IN_LIST},
                {item("BOX303NA", null, "[99]", 200), Result.UPDATES_NOT_FOUND_IN_LIST},
                {item("BOX303NA", null, "[]", 200), Result.UPDATES_NOT_FOUND_IN_LIST},
                {item("BOX303NA", null, null, 100), Result.UPDATES_NOT_FOUND_IN_LIST},
                {item("BOX303NA", "[20230101]", "[100]", 200), Result.TRY_DOWNLOAD_APK},
                {item("BOX303NA", null, null, 200), Result.TRY_DOWNLOAD_APK},
                {item("BOX303NA", null, null, 300), Result.DOWNLOAD_AGAIN},
        };
        for (Object[] c : cases) {
            Result result = new GSUpdateInspector(device, GSUpdateFileParser.createFromJson((String) c[0]), settings).check();
            assertEquals((String) c[0], c[1], result);
        }
        // The checks are expected to leave the update info file that settings names in the
        // temporary folder.
        assertTrue(new File(folder.getRoot(), settings.GS_UPDATE_INFO).exists());
    }
}

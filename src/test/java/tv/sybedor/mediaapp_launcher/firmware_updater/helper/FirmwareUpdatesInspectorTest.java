/*
 * Builds one-entry firmware lists and checks the Result FirmwareUpdatesInspector gives for a fixed
 * device. An entry that differs in branded model, model, from-version or launcher key, or whose
 * target equals the device's version, expects FIRMWARE_NOT_FOUND_IN_LIST, and an empty MD5 expects
 * FIRMWARE_INFO_NOT_VALID. The matching cases share the device and one firmware_info.json path, so
 * their expected Results depend on running in order.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

/** The firmware list's match with the device: branded model, model, firmware version and launcher key. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdatesInspectorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The arguments are pasted into the JSON unescaped, so they must not contain quotes. The file
     * name and the method are fixed.
     */
    private static String item(String brandedModel, String model, int from, String launcherKey, int to, String md5) {
        return "[{\"from\":{\"branded_model\":\"" + brandedModel + "\",\"model\":\"" + model + "\",\"firmware_version\":" + from
                + ",\"launcher_key\":\"" + launcherKey + "\"},\"to\":{\"firmware_version\":" + to
                + ",\"firmware_file\":\"f.zip\",\"firmware_file_md5\":\"" + md5 + "\"},\"method\":\"box905w2\"}]";
    }

    @Test
    public void anEntryMatchesOnlyTheDeviceItNames() throws Exception {
        // The device every entry is compared with; an entry matches only when its item() arguments
        // equal these values.
        FirmwareUpdateItem device = new FirmwareUpdateItem.Builder()
                .brandedModel("n3box905").model("BOX905W2").fromFirmwareVersion(20230101).launcherKey("default").build();
        String info = new File(folder.getRoot(), "firmware_info.json").getPath();
        // The same matching entry appears twice and expects DOWNLOAD_AGAIN first and then
        // TRY_DOWNLOAD_FIRMWARE, so the Result depends on the earlier cases. A newer target with
        // another MD5 then expects DOWNLOAD_AGAIN again.
        Object[][] cases = {
                {item("other", "BOX905W2", 20230101, "default", 20240101, "ab"), Result.FIRMWARE_NOT_FOUND_IN_LIST},
                {item("n3box905", "BOX303NA", 20230101, "default", 20240101, "ab"), Result.FIRMWARE_NOT_FOUND_IN_LIST},
                {item("n3box905", "BOX905W2", 20220101, "default", 20240101, "ab"), Result.FIRMWARE_NOT_FOUND_IN_LIST},
                {item("n3box905", "BOX905W2", 20230101, "other", 20240101, "ab"), Result.FIRMWARE_NOT_FOUND_IN_LIST},
                {item("n3box905", "BOX905W2", 20230101, "default", 20230101, "ab"), Result.FIRMWARE_NOT_FOUND_IN_LIST},
                {item("n3box905", "BOX905W2", 20230101, "default", 20240101, ""), Result.FIRMWARE_INFO_NOT_VALID},
                {item("n3box905", "BOX905W2", 20230101, "default", 20240101, "ab"), Result.DOWNLOAD_AGAIN},
                {item("n3box905", "BOX905W2", 20230101, "default", 20240101, "ab"), Result.TRY_DOWNLOAD_FIRMWARE},
                {item("n3box905", "BOX905W2", 20230101, "default", 20250101, "cd"), Result.DOWNLOAD_AGAIN},
        };
        for (Object[] c : cases) {
            // Each case gets a fresh list and a fresh inspector; only the device and the info path
            // carry over.
            Result result = new FirmwareUpdatesInspector(FirmwareUpdatesParser.createFromJson((String) c[0]), device, info).check();
            assertEquals((String) c[0], c[1], result);
        }
    }
}

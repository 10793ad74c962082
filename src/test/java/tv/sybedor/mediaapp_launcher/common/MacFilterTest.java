/*
 * Serves a MAC list from a temporary folder through UpdateServer and asks MacFilter whether each
 * address passes. Listed addresses and addresses inside a listed range are expected to pass
 * whatever their case or separator. An empty URL lets an unlisted address pass, and a URL with no
 * file behind it refuses a listed one.
 */
package tv.sybedor.mediaapp_launcher.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import tv.sybedor.stubs.UpdateServer;

/** The MAC filter files of the firmware, app manager and ADB lists: single addresses and ranges, any case and separator. */
public class MacFilterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aMacPassesWhenTheFilterListsItOrARangeHoldsIt() throws Exception {
        File root = folder.newFolder("server");
        File firmware = new File(root, "firmware");
        firmware.mkdirs();
        // The single address is written with dashes in upper case and the range with colons in
        // mixed case, so the cases look each one up in the other style.
        Files.write(new File(firmware, "macs.txt").toPath(),
                "AA-BB-CC-DD-EE-01\n00:00:5e:00:53:00 - 00:00:5E:00:53:FF\n".getBytes());
        MacFilterLoader loader = new MacFilterLoader(new OkHttpClient(), "test");
        String url = "http://fw-updates.example/firmware/macs.txt";
        // 00-00-5E-00-53-42 lies inside the range, while 00:00:5e:00:54:00 is one past its end.
        Object[][] cases = {
                {url, "aa:bb:cc:dd:ee:01", true},
                {url, "00-00-5E-00-53-42", true},
                {url, "00:00:5e:00:54:00", false},
                {url, "aa:bb:cc:dd:ee:02", false},
                {"", "aa:bb:cc:dd:ee:02", true},
                {"http://fw-updates.example/firmware/missing.txt", "aa:bb:cc:dd:ee:01", false},
        };
        // The server has to run while the filters load; try-with-resources stops it after the last
        // case.
        try (UpdateServer server = new UpdateServer(root)) {
            for (Object[] c : cases) {
                assertEquals(c[0] + " " + c[1], c[2], new MacFilter(loader, (String) c[0], (String) c[1], message -> {}).check());
            }
        }
    }
}

/*
 * Plain JUnit tests of three downloaders against UpdateServer, which serves files from a temporary
 * folder under the launcher-updates.example host. One test checks a full download and resuming a
 * 30,000-byte partial file with a Range request. The other checks that BaseLoader, the firmware
 * Loader and BackgroundLoader each restart the file when the server ignores Range.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.OkHttpClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import tv.sybedor.mediaapp_launcher.backgrounds.BackgroundLoader;
import tv.sybedor.mediaapp_launcher.backgrounds.ImgForDownloading;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.Loader;
import tv.sybedor.stubs.UpdateServer;

public class BaseLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void downloadsThroughTheExampleHostAndResumesAPartialFile() throws Exception {
        // Byte i holds i mod 256, so a resume at the wrong offset breaks the equality.
        byte[] apk = new byte[100_000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        // server/launcher/N3Launcher.apk is served at /launcher/N3Launcher.apk.
        File served = new File(folder.newFolder("server", "launcher"), "N3Launcher.apk");
        Files.write(served.toPath(), apk);
        File whole = new File(folder.getRoot(), "whole.apk");
        File partial = new File(folder.getRoot(), "partial.apk");
        Files.write(partial.toPath(), Arrays.copyOf(apk, 30_000));

        UrlQueryParameters.init(); // as LauncherApp does through UrlQueryParamHelper
        try (UpdateServer server = new UpdateServer(new File(folder.getRoot(), "server"))) {
            BaseLoader loader = new BaseLoader(new OkHttpClient(), null);
            loader.loadDataToFile("http://launcher-updates.example/launcher/N3Launcher.apk", whole);
            loader.loadDataToFile("http://launcher-updates.example/launcher/N3Launcher.apk", partial);

            assertArrayEquals(apk, Files.readAllBytes(whole.toPath()));
            assertArrayEquals(apk, Files.readAllBytes(partial.toPath()));
            // The whole file comes with 200. The partial one asks for bytes=30000- and gets 206,
            // that is the missing 70,000 bytes.
            assertTrue(server.log.toString(), server.log.get(0).endsWith("GET /launcher/N3Launcher.apk -> 200"));
            assertTrue(server.log.toString(), server.log.get(1).endsWith("GET /launcher/N3Launcher.apk bytes=30000- -> 206"));
        }
    }

    /** A partial file and a server that answers Range with 200 and the whole file: each downloader starts the file anew. */
    @Test
    public void aServerThatIgnoresRangeGivesTheWholeFileOnce() throws Exception {
        byte[] data = new byte[100_000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(new File(folder.newFolder("server", "files"), "file.bin").toPath(), data);
        String url = "http://launcher-updates.example/files/file.bin";
        File dir = folder.newFolder("downloads");
        File partial = new File(dir, "file.bin");

        UrlQueryParameters.init();
        try (UpdateServer server = new UpdateServer(new File(folder.getRoot(), "server"))) {
            // The server now answers a Range request with 200 and the whole file.
            server.ranges = false;
            // The partial file is rewritten before each downloader so each one starts from the
            // same 30,000 bytes.
            Files.write(partial.toPath(), Arrays.copyOf(data, 30_000));
            new BaseLoader(new OkHttpClient(), null).loadDataToFile(url, partial);
            assertArrayEquals("BaseLoader", data, Files.readAllBytes(partial.toPath()));

            Files.write(partial.toPath(), Arrays.copyOf(data, 30_000));
            new Loader(new OkHttpClient(), null).loadFirmwareFile(url, partial);
            assertArrayEquals("firmware Loader", data, Files.readAllBytes(partial.toPath()));

            Files.write(partial.toPath(), Arrays.copyOf(data, 30_000));
            ImgForDownloading image = new ImgForDownloading("file.bin", LauncherTestCase.md5(data), false);
            new BackgroundLoader(new OkHttpClient(), null).downloadBackgrounds(dir.getPath(), "http://launcher-updates.example/files",
                    Collections.singletonList(image));
            assertTrue("BackgroundLoader", image.isDownloaded());
            // Every request asked to resume and got 200. Appending would have given 130,000 bytes,
            // so the equal contents show each loader started the file anew.
            assertTrue(server.log.toString(), server.log.stream().allMatch(line -> line.endsWith("bytes=30000- -> 200")));
        }
    }
}

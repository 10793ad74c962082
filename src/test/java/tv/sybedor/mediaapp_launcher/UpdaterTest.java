/*
 * Runs the launcher, media-app and settings-app update tasks through runTask and waits on each
 * updater's result stream. It checks the downloaded files in the files directory and the requests
 * the test server logged. check resets the result first and then waits for it to leave
 * UPDATE_RESULT_UNCHECKED, so each run observes only its own outcome. The server content is
 * rebuilt with publish and serve between runs to produce new, same, failed, resumed and older
 * versions.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import io.reactivex.disposables.Disposable;

import org.junit.Test;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;

/** The launcher's, the media app's and the settings app's update check and download, run as the Scheduler runs them. */
public class UpdaterTest extends LauncherTestCase {
    private static final String LAUNCHER = "/launcher";

    /** Runs the task and returns the updater's result. */
    static int check(String task, Supplier<Updater> updater) {
        AtomicInteger result = new AtomicInteger();
        // Without this reset, the result left by an earlier run would end the wait at once.
        updater.get().resetResult();
        Disposable subscription = updater.get().getResult().subscribe(result::set);
        runTask(task);
        // Waits until the task's result replaces UPDATE_RESULT_UNCHECKED; the subscription is then
        // disposed so it does not outlive the call.
        idleUntil(task, () -> result.get() != Updater.UPDATE_RESULT_UNCHECKED);
        subscription.dispose();
        return result.get();
    }

    private File filesDir(String name) {
        return new File(app().getFilesDir(), name);
    }

    @Test
    public void aNewerSignedVersionIsDownloadedAndTheSameVersionIsNot() throws Exception {
        startLauncher();
        // Each row holds the task name, the updater, the server directory, the base name and the
        // file it downloads into the files directory.
        Object[][] updaters = {
                {"LAUNCHER_TASK", (Supplier<Updater>) () -> app().getLauncherUpdater(), LAUNCHER, "N3Launcher", "N3Launcher.apk"},
                {"MEDIAAPP_TASK", (Supplier<Updater>) () -> app().getMediaappUpdater(), "/stb-app", "N3_stb", "N3_stb.apk"},
                {"SETTINGS_UPDATER", (Supplier<Updater>) () -> app().getSettingsUpdater(), "/launcher/AppSettings", "N3Settings", "N3Settings.apk"},
        };
        for (Object[] u : updaters) {
            @SuppressWarnings("unchecked") Supplier<Updater> updater = (Supplier<Updater>) u[1];
            byte[] apk = apk((String) u[3]);
            // Publishes version code 30000 with a minimum supported version of 21000.
            publish((String) u[2], (String) u[3], 30000, apk, 21000);
            assertEquals(u[0] + "", Updater.UPDATE_RESULT_NEW_VERSION, check((String) u[0], updater));
            assertArrayEquals(apk, Files.readAllBytes(filesDir((String) u[4]).toPath()));
            assertEquals(30000, updater.get().currentVersionCode());
            // Not forced, because the minimum supported version 21000 is below the new version
            // 30000.
            assertFalse(updater.get().isForcedUpdate());

            server.log.clear();
            assertEquals(Updater.UPDATE_RESULT_SAME_VERSION, check((String) u[0], updater));
            // The same version found again is not downloaded again.
            assertFalse(requested(u[2] + "/" + u[3] + "-30000.apk"));
        }
    }

    @Test
    public void theMistakesTheCheckFindsKeepNothing() throws Exception {
        startLauncher();
        Supplier<Updater> launcher = () -> app().getLauncherUpdater();
        File apk = filesDir("N3Launcher.apk");

        publish(LAUNCHER, "N3Launcher", 30000, apk("launcher"), 21000);
        // Bytes served in place of the version signature, which the check rejects; the version
        // file is then not kept.
        serve(LAUNCHER + "/N3Launcher.apk.version.sig", new byte[] {48, 6, 2, 1, 1, 2, 1, 1});
        assertEquals(Updater.UPDATE_RESULT_SIGNATURE_FAILURE, check("LAUNCHER_TASK", launcher));
        assertFalse(filesDir("N3Launcher.apk.version").exists());

        publish(LAUNCHER, "N3Launcher", 30000, apk("launcher"), 21000);
        // The apk served no longer matches what was published, so the download fails and neither
        // the apk nor its temp file is left.
        serve(LAUNCHER + "/N3Launcher-30000.apk", apk("another launcher"));
        assertEquals(Updater.UPDATE_RESULT_INTERNET_FAILURE, check("LAUNCHER_TASK", launcher));
        assertFalse(apk.exists() || filesDir("N3Launcher.apk.tmp").exists());

        // A minimum-version answer that is not a number stops the check before the version file is
        // requested.
        serve(LAUNCHER + "/N3Launcher_min_supported_version_code.txt", "soon".getBytes());
        server.log.clear();
        assertEquals(Updater.UPDATE_RESULT_INTERNET_FAILURE, check("LAUNCHER_TASK", launcher));
        assertFalse(requested(LAUNCHER + "/N3Launcher.apk.version"));
        assertFalse(apk.exists());
    }

    @Test
    public void anInterruptedDownloadResumesWithRangeAndAnOlderOneIsNotTaken() throws Exception {
        startLauncher();
        Supplier<Updater> launcher = () -> app().getLauncherUpdater();
        byte[] apk = apk("launcher");
        publish(LAUNCHER, "N3Launcher", 30000, apk, 30000);
        // what an interrupted download left: the version file and part of the apk
        Files.copy(new File(server.root, LAUNCHER + "/N3Launcher.apk.version").toPath(), filesDir("N3Launcher.apk.version.tmp").toPath());
        // The first 20 bytes stand for a download cut off partway.
        Files.write(filesDir("N3Launcher.apk.tmp").toPath(), Arrays.copyOf(apk, 20));

        assertEquals(Updater.UPDATE_RESULT_NEW_VERSION, check("LAUNCHER_TASK", launcher));
        // The download resumes from byte 20, asking for bytes=20- and getting 206 Partial Content,
        // and the joined file equals the whole apk.
        assertTrue(server.log.toString(), server.log.stream().anyMatch(line -> line.endsWith("/N3Launcher-30000.apk bytes=20- -> 206")));
        assertArrayEquals(apk, Files.readAllBytes(filesDir("N3Launcher.apk").toPath()));
        // Here the minimum supported version, 30000, equals the new version, so the update is
        // forced.
        assertTrue("min supported >= the new version", launcher.get().isForcedUpdate());

        publish(LAUNCHER, "N3Launcher", 21219, apk("installed launcher"), 21000);
        // A published 21219 is below the version already at hand, so nothing newer is taken.
        assertEquals(Updater.UPDATE_RESULT_NEWER_VERSION_INSTALLED, check("LAUNCHER_TASK", launcher));
    }
}

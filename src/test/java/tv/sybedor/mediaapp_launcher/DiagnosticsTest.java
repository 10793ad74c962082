/*
 * Robolectric tests of DiagnosticsActivity: box, network, version and user rows, its optional
 * background colour, and the speed tests. A test content provider registered under the media app's
 * authority supplies the user rows. Further tests cover an error shown for an unreachable
 * resource, the controller's measureAll completing, and a download ending against a server that
 * stalls.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import org.junit.Test;
import org.robolectric.Robolectric;
import tv.dorlanex.R;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTester;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;

/** The diagnostics screen for other apps and its speed tests against the stand-in server. */
public class DiagnosticsTest extends LauncherTestCase {
    /** The media app's provider of the user's data and the launcher's startup behaviour, as the media app provides them. */
    public static class MediaAppProvider extends ContentProvider {
        /**
         * Static, so a value changed by one test stays for later tests in the same class loader.
         */
        static String startupBehavior = "homescreen";
        /**
         * Holds a copy of the last inserted values, so later changes by the caller do not show
         * here.
         */
        static ContentValues launcherInfo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the URI, projection and selection, and always returns this single row.
            MatrixCursor cursor = new MatrixCursor(new String[] {"user_login", "user_operator", "launcher_startup_behavior"});
            cursor.addRow(new Object[] {"alice", "N3 Operator", startupBehavior});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            launcherInfo = new ContentValues(values);
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private DiagnosticsActivity start(Intent intent) {
        return Robolectric.buildActivity(DiagnosticsActivity.class, intent).setup().get();
    }

    /**
     * Each diagnostic item is a row whose DiagnosticItemValue child holds the value.
     */
    private static String value(DiagnosticsActivity activity, int itemId) {
        return ((TextView) activity.findViewById(itemId).findViewById(R.id.DiagnosticItemValue)).getText().toString();
    }

    @Test
    public void diagnosticsShowTheBoxTheNetworkTheVersionsAndTheUser() {
        // Without this registration the user rows are hidden, as the next test checks.
        Robolectric.setupContentProvider(MediaAppProvider.class, "tv.n3_stb.mediaapp_provider");
        Intent intent = new Intent(app(), DiagnosticsActivity.class).putExtra("background_color", Color.BLACK);
        DiagnosticsActivity activity = start(intent);
        idleUntil("the network parameters", () -> !value(activity, R.id.DiagnosticConnectionType).isEmpty());
        assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.Root).getBackground()).getColor());
        assertEquals(Build.VERSION.RELEASE, value(activity, R.id.DiagnosticAndroidVersion).split(" ")[0]);
        assertEquals("2.12.19", value(activity, R.id.DiagnosticLauncherVersion));
        assertFalse(value(activity, R.id.DiagnosticTimeZone).isEmpty());
        // The login and operator are shown in upper case.
        assertEquals("ALICE", value(activity, R.id.DiagnosticUserLogin));
        assertEquals("N3 OPERATOR", value(activity, R.id.DiagnosticUserOperator));
    }

    @Test
    public void withoutTheMediaAppsProviderTheUserRowsAreHidden() {
        DiagnosticsActivity activity = start(new Intent(app(), DiagnosticsActivity.class));
        idle(2000);
        assertNull("no background_color, no background", activity.findViewById(R.id.Root).getBackground());
        assertEquals(View.GONE, activity.findViewById(R.id.DiagnosticUserLogin).getVisibility());
    }

    @Test
    public void theSpeedTestsShowOkAndAnUnreachableResourceShowsTheError() throws Exception {
        serve("/speed-test/file.bin", new byte[300_000]);
        DiagnosticsActivity activity = start(new Intent(app(), DiagnosticsActivity.class));
        idleUntil("the speed tests", () -> "OK".equals(value(activity, R.id.DiagnosticDownloadingSpeed)));
        assertEquals("OK", value(activity, R.id.DiagnosticDnsSpeed));
        assertEquals("OK", value(activity, R.id.DiagnosticConnectionTime));
        List<String> texts = visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.contains(activity.getString(R.string.speed_test_internet)));

        // A copy of the asset with its download URL pointing at an unreachable host goes into the
        // files dir. A new activity then shows "EDownload" for that test.
        String tests = new String(Files.readAllBytes(Paths.get("src/main/assets/speed-test.json")))
                .replace("http://app-updates.example/speed-test/file.bin", "http://unreachable.example/file.bin");
        Files.write(new File(app().getFilesDir(), "speed-test.json").toPath(), tests.getBytes());
        DiagnosticsActivity again = start(new Intent(app(), DiagnosticsActivity.class));
        idleUntil("the error", () -> value(again, R.id.DiagnosticDownloadingSpeed).startsWith("E"));
        assertEquals("EDownload", value(again, R.id.DiagnosticDownloadingSpeed));
    }

    @Test
    public void measuringEveryGroupEnds() throws Exception {
        serve("/speed-test/file.bin", new byte[300_000]);
        // test() subscribes; the wait ends when the stream completes or fails, and then completion
        // is asserted.
        TestObserver<Boolean> measuring = app().getSpeedTestController().measureAll().test();
        idleUntil("the end of the measuring", measuring::isTerminated);
        measuring.assertComplete();
    }

    /** A server that stops sending but keeps the connection open: the download ends on the socket's read timeout. */
    @Test
    public void aStalledDownloadEnds() throws Exception {
        // Port 0 picks a free port on loopback.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket client = stalled.accept()) {
                    // An HTTP/1.0 reply without Content-Length has a body that runs until the
                    // connection closes; the sleep keeps it open and silent.
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                    Thread.sleep(60_000);
                } catch (Exception e) {
                    // the test is over
                }
            });
            server.start();
            // The deadline is 5 s from now and the cancel check always returns false. The future
            // is given 40 s, and a null result means nothing was measured.
            FutureTask<TestResult> download = new FutureTask<>(() -> new SpeedTester().measureDownloadSpeedOnce(
                    "http://localhost:" + stalled.getLocalPort() + "/file.bin", System.currentTimeMillis() + 5000, 1024, 10, () -> false));
            new Thread(download).start();
            assertNull("nothing measured", download.get(40, TimeUnit.SECONDS));
            // Interrupting the sleep ends the server thread and closes its socket.
            server.interrupt();
        }
    }
}

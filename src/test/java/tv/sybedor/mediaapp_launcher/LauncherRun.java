package tv.sybedor.mediaapp_launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import tv.sybedor.stubs.UpdateServer;

/**
 * The start: runs the launcher in Robolectric with the stand-in server on a folder, for a span of simulated time,
 * then prints the screen's visible texts and the server's request log and writes target/screen.png.
 * Not part of the test run; the README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class LauncherRun {
    @Test
    public void run() throws Exception {
        // Set the folder and run length with -Dlauncher.server and -Dlauncher.seconds; they
        // default to target/server and 60.
        File folder = new File(System.getProperty("launcher.server", "target/server"));
        long seconds = Long.parseLong(System.getProperty("launcher.seconds", "60"));
        folder.mkdirs();
        // Frames then run only as simulated time passes, so endless animations don't stall the
        // clock.
        ShadowChoreographer.setPaused(true);
        try (UpdateServer server = new UpdateServer(folder)) {
            MainActivity activity = LauncherTestCase.startLauncher();
            // 60 s is 600 steps of 100 ms with 5 ms of real sleep each, about 3 s of real waiting.
            LauncherTestCase.idle(seconds * 1000);

            View screen = activity.getWindow().getDecorView();
            System.out.println("== screen after " + seconds + " s");
            LauncherTestCase.visibleTexts(screen).forEach(System.out::println);
            System.out.println("== server requests");
            server.log.forEach(System.out::println);

            // The decor view is 960x540 dp at xhdpi (2x), so 1920x1080 px; NATIVE graphics mode
            // makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless and ignores the quality value.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== target/screen.png " + screen.getWidth() + "x" + screen.getHeight());
        }
    }
}

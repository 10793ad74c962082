/*
 * Robolectric tests of the background slideshow and of replacing its images from a signed
 * backgrounds.properties. The test builds small PNGs and serves them with their MD5 checksums. It
 * then checks the backgrounds directory under the files dir after each run of the backgrounds
 * task, including runs where the signature or a checksum is wrong.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import tv.dorlanex.R;

/** The background slideshow and its update from the signed backgrounds.properties. */
public class BackgroundTest extends LauncherTestCase {
    private static final String BASE = "/launcher/backgrounds";

    /**
     * A 16×9 image with one coloured pixel, so each colour gives different bytes and a different
     * MD5.
     */
    private static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private File downloaded(String name) {
        // An empty name gives the directory itself.
        return new File(app().getFilesDir(), "backgrounds/" + name);
    }

    /**
     * Names and checksums are comma-separated in the same order; the period comes after
     * switch_period.
     */
    private String properties(String names, String checksums, int switchPeriod) {
        return "backgrounds=" + names + "\nchecksums=" + checksums + "\nswitch_period=" + switchPeriod + "\n";
    }

    @Test
    public void theBackgroundShowsAnImageAndSwitchesAfterThePeriod() {
        MainActivity activity = startLauncher();
        ImageView bottom = activity.findViewById(R.id.BgBottom);
        Drawable first = bottom.getDrawable();
        assertNotNull("an image from the assets", first);
        // The built-in images must stay for 9 s and have changed by 11 s.
        idle(9_000);
        assertSame(first, bottom.getDrawable());
        idle(2_000);
        assertNotSame(first, bottom.getDrawable());
    }

    @Test
    public void aSignedSetReplacesTheShownOneAndMistakesKeepIt() throws Exception {
        byte[] red = png(0xff0000);
        byte[] blue = png(0x0000ff);
        serve(BASE + "/red.png", red);
        serve(BASE + "/blue.png", blue);
        String set = properties("red.png,blue.png", md5(red) + "," + md5(blue), 20);
        serveSigned(BASE + "/backgrounds.properties", set.getBytes());
        startLauncher();
        runTask("BACKGROUNDS_TASK");
        idleUntil("the new set", () -> downloaded("blue.png").exists());
        assertArrayEquals(red, Files.readAllBytes(downloaded("red.png").toPath()));
        // Exactly the two files of the set are on disk.
        assertEquals(2, downloaded("").list().length);

        server.log.clear();
        runTask("BACKGROUNDS_TASK");
        idleUntil("the check", () -> requested(BASE + "/backgrounds.properties"));
        idle(1000);
        // An unchanged set must not fetch its images again.
        assertFalse("the same set again downloads nothing", requested(BASE + "/red.png"));

        byte[] green = png(0x00ff00);
        serve(BASE + "/green.png", green);
        String[] mistakes = {"bad signature", "no signature", "wrong md5"};
        for (String mistake : mistakes) {
            // The "wrong md5" case pairs green.png with red's checksum.
            String other = properties("green.png", mistake.equals("wrong md5") ? md5(red) : md5(green), 10);
            serveSigned(BASE + "/backgrounds.properties", other.getBytes());
            // Appending "#" after signing makes the body differ from what was signed.
            if (mistake.equals("bad signature")) serve(BASE + "/backgrounds.properties", (other + "#").getBytes());
            if (mistake.equals("no signature")) new File(server.root, BASE + "/backgrounds.properties.sig").delete();
            server.log.clear();
            runTask("BACKGROUNDS_TASK");
            idleUntil(mistake, () -> requested(BASE + "/backgrounds.properties.sig"));
            idle(2000);
            // Each failed case must leave the red and blue set untouched. The listing order is not
            // fixed, hence the sort.
            assertEquals(mistake, Arrays.asList("blue.png", "red.png"), Arrays.asList(sorted(downloaded("").list())));
        }
    }

    /**
     * Sorts in place and returns the same array.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}

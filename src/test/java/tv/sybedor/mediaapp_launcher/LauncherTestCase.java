package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import androidx.test.platform.app.InstrumentationRegistry;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import tv.dorlanex.R;
import tv.sybedor.signature_tool.SignatureTool;
import tv.sybedor.stubs.UpdateServer;

/** The launcher in its host: the stand-in server on a folder, the app as the manifest builds it, simulated time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public abstract class LauncherTestCase {
    /**
     * The key for serveSigned; signed lists verify only if the app's public key pairs with it.
     */
    static final String PRIVATE_KEY = "src/test/resources/keys/n3_private.pk8";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected UpdateServer server;
    /**
     * Build values as they were before the test; setDevice writes static fields, and stopServer
     * puts these back.
     */
    private final String display = Build.DISPLAY;
    private final String manufacturer = Build.MANUFACTURER;

    @Before
    public void startServer() throws IOException {
        // frames run when the looper's simulated time passes them, so endless animations don't stop the clock
        ShadowChoreographer.setPaused(true);
        // a box has a remote, no touch screen
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // FileProvider keeps its roots for the JVM's life; each test has another files dir
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        server = new UpdateServer(folder.newFolder("server"));
        // PM_LOG must be set, since new File(null) throws NullPointerException. Deleting the log
        // leaves pmCommands only this test's commands.
        new File(System.getenv("PM_LOG")).delete();
    }

    @After
    public void stopServer() {
        server.close();
        // an earlier test's launcher would act in the next one through its Rx timers, which outlive the test
        Schedulers.shutdown();
        // Fresh schedulers for the next test, after shutdown stopped the old timers.
        Schedulers.start();
        setDevice(display, manufacturer);
    }

    protected static LauncherApp app() {
        return (LauncherApp) RuntimeEnvironment.getApplication();
    }

    protected static MainActivity startLauncher() {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper through a span of simulated time, giving the background threads real time to answer. */
    protected static void idle(long millis) {
        // Steps of 100 ms, so millis rounds up: idle(250) runs 300 ms, and idle(0) runs nothing.
        for (long time = 0; time < millis; time += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(5);
        }
    }

    /** Runs the main looper until the condition holds; fails after 90 s of real time. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        // The deadline is real time. Each turn sleeps at least 20 ms, so at most 4500 turns run,
        // at most 450 s of simulated time.
        long end = System.currentTimeMillis() + 90_000;
        while (!condition.getAsBoolean()) {
            // The condition is checked first, so one that already holds returns without idling.
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Installs a launchable app, as the package manager of a box would list it. */
    protected static void installApp(String packageName, int versionCode) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionCode = versionCode;
        packageInfo.versionName = "v" + versionCode;
        packageInfo.signatures = new Signature[] {new Signature("00")};
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.name = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = packageName;
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        packageManager.installPackage(packageInfo);
        // A MAIN/LAUNCHER filter makes the app resolve as launchable.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(activity, filter);
    }

    protected static boolean shows(Activity activity, int stringId) {
        // This matches whole texts of visible TextViews only; text under a hidden parent doesn't
        // count.
        return visibleTexts(activity.getWindow().getDecorView()).contains(activity.getString(stringId));
    }

    protected static void idleUntilReady(Activity activity) {
        idleUntil("the ready title", () -> shows(activity, R.string.subtitle));
    }

    /** Opens About from its row, the first of All Applications. */
    protected static void openAbout(Activity activity) {
        // MENU opens All Applications; DOWN then UP leaves the focus on its first row.
        pressKey(activity, KeyEvent.KEYCODE_MENU);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_UP);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The box the app runs on, as Build tells it (model from DISPLAY, "Lifestream" boxes only). */
    protected static void setDevice(String display, String manufacturer) {
        // These fields are static and final, so ReflectionHelpers writes them. The values stay
        // until stopServer restores them.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    /** A zip, which the stand-in pm takes for an apk. */
    protected static byte[] apk(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The name is the entry's content, so different names give different apks and md5s.
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(name.getBytes());
        }
        return bytes.toByteArray();
    }

    /** The next activity the app started, from the activity or from the application context. */
    protected static Intent nextStartedActivity(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Each call takes one intent off a queue. A start from the application context lands in
        // the app's queue, not the activity's.
        return intent != null ? intent : shadowOf(app()).getNextStartedActivity();
    }

    /** Runs a task as the Scheduler's alarms and other apps do: the package's scheduler_action broadcast. */
    protected static void runTask(String taskName) {
        Intent intent = new Intent("scheduler_action");
        // setPackage keeps the broadcast to this package's receivers.
        intent.setPackage(app().getPackageName());
        intent.putExtra("task_name", taskName);
        intent.putExtra("action_type", "one_time");
        app().sendBroadcast(intent);
        // Delivers the broadcast, so the task has started when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Publishes a version on the update server: min-supported file, signed version file, apk. */
    protected void publish(String base, String name, int versionCode, byte[] apk, int minSupported) throws Exception {
        // For example "N3Settings" at 30000 gives N3Settings-30000.apk, N3Settings.apk.version and
        // N3Settings_min_supported_version_code.txt.
        String apkName = name + "-" + versionCode + ".apk";
        serve(base + "/" + name + "_min_supported_version_code.txt", (minSupported + "\n").getBytes());
        String versionFile = "# " + name + "\n\n" + versionCode + "\n" + apkName + "\n// name\n2.13.0\n" + md5(apk) + "\n";
        serveSigned(base + "/" + name + ".apk.version", versionFile.getBytes());
        serve(base + "/" + apkName, apk);
    }

    protected static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x formats a negative byte as unsigned (-1 gives "ff"), so the digest is always 32 hex
        // characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The pm commands run since the test began (the stand-in pm writes them to $PM_LOG). */
    protected static String pmCommands() {
        File log = new File(System.getenv("PM_LOG"));
        try {
            // No log means no pm command ran.
            return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A key of the remote, down then up, a second after what came before. */
    protected static void pressKey(Activity activity, int keyCode) {
        // A second before and after each key lets focus moves and animations settle; each press
        // costs 2 s of simulated time.
        idle(1000);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(1000);
    }

    protected File serve(String path, byte[] data) throws IOException {
        File file = new File(server.root, path);
        // Nested paths such as /firmware/box905/... need their folders.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** Serves the file and its signature made with the test key, as the update servers do. */
    protected File serveSigned(String path, byte[] data) throws IOException {
        File file = serve(path, data);
        // main returns nothing, so the test checks that the signature file was written. The app
        // fetches it at path + ".sig".
        SignatureTool.main(new String[] {"sign", file.getPath(), PRIVATE_KEY, file.getPath() + ".sig"});
        assertTrue(new File(file.getPath() + ".sig").isFile());
        return file;
    }

    protected boolean requested(String path) {
        // The server's threads may append while the test scans, so the scan holds the log's lock.
        synchronized (server.log) {
            // The spaces around the path keep a request for path + ".sig" from counting as one for
            // path.
            return server.log.stream().anyMatch(line -> line.contains(" GET " + path + " "));
        }
    }

    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that isn't VISIBLE hides its whole subtree, so none of its texts count.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

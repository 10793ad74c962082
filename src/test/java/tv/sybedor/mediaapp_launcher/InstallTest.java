/*
 * Checks how the launcher installs a downloaded apk: with pm on the models that use it, falling
 * back to the package installer when pm fails, straight to the package installer on other models,
 * and through InstallService, which answers with an install_report broadcast. installMediaApp
 * writes the apk where the media app updater looks and routes INSTALL_MEDIAAPP to MainActivity;
 * the device string set beforehand picks the path. The last test switches the static
 * ApplicationConfig.app and restores it in finally so it cannot leak into later tests.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import tv.dorlanex.R;
import tv.sybedor.mediaapp_launcher.common.Command;

/** SilentInstall as MainActivity runs it for the install commands, and InstallService for other apps. */
public class InstallTest extends LauncherTestCase {
    /**
     * MIME type the package installer intent must carry.
     */
    private static final String PACKAGE_ARCHIVE = "application/vnd.android.package-archive";

    /**
     * Set by installMediaApp or the settings test; installing() reads it.
     */
    private MainActivity activity;

    private File mediaAppApk(byte[] data) throws Exception {
        // Writes the file at the path the media app updater reads, so the install needs no
        // download.
        File file = app().getMediaappUpdater().getPathToApkTargetFile();
        Files.write(file.toPath(), data);
        return file;
    }

    private boolean installing() {
        // True while the install view shows its pm_install text.
        return shows(activity, R.string.pm_install);
    }

    private void installMediaApp() {
        activity = startLauncher();
        // Lets start-up finish before the command arrives.
        idle(1000);
        app().getRouter().putCommand(Command.INSTALL_MEDIAAPP);
        // Drains the main looper so the command has taken effect when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pmInstallWithTheSystemKeyShowsTheViewAndGoesBack() throws Exception {
        // This device string takes the pm path: the install view shows, and afterwards no activity
        // has been started.
        setDevice("smbox303NA rk312x 20230101", "Lifestream");
        mediaAppApk(apk("media app"));
        installMediaApp();
        assertTrue(installing());
        TextView animated = activity.findViewById(R.id.SilentInstallTextAnimated);
        idleUntil("the install to end", () -> !installing());
        assertNull(nextStartedActivity(activity));
        String text = animated.getText().toString();
        // One more simulated second must leave the animated text unchanged, so its animation ended
        // with the view.
        idle(1000);
        assertEquals("the animation ends with the view", text, animated.getText().toString());
    }

    @Test
    public void pmInstallThroughSuFailsOverToThePackageInstaller() throws Exception {
        setDevice("smbox213LA rk312x 20230101", "Lifestream");
        // Bytes that are not a zip make pm through su fail, so the app falls back to ACTION_VIEW
        // on a content URI from its FileProvider for this same file.
        File apk = mediaAppApk("not an apk".getBytes());
        installMediaApp();
        assertTrue(installing());
        idleUntil("the install to end", () -> !installing());
        Intent installer = nextStartedActivity(activity);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(PACKAGE_ARCHIVE, installer.getType());
        assertTrue(installer.getData().toString(), installer.getData().toString()
                .startsWith("content://tv.dorlanex.fileprovider/") && installer.getData().toString().endsWith(apk.getName()));
    }

    @Test
    public void aModelWithoutPmGoesStraightToThePackageInstaller() throws Exception {
        // With the default device string there is no install view; the package installer starts at
        // once.
        mediaAppApk(apk("media app"));
        installMediaApp();
        assertFalse(installing());
        assertEquals(PACKAGE_ARCHIVE, nextStartedActivity(activity).getType());
    }

    /**
     * Starts InstallService with the given type (no extra when null) and returns the first
     * install_report broadcast, which must carry the launcher_services category.
     */
    private Intent installReport(String applicationType) {
        Intent request = new Intent(app(), InstallService.class);
        if (applicationType != null) request.putExtra(InstallServiceContract.APP_TYPE_KEY, applicationType);
        Robolectric.buildService(InstallService.class, request).create().startCommand(0, 1);
        // Polls the broadcasts the shadow application has recorded, advancing the looper, until a
        // report shows up.
        idleUntil("the install report", () -> !shadowOf(app()).getBroadcastIntents().isEmpty()
                && shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "tv.dorlanex.install_report".equals(i.getAction())));
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        Intent report = broadcasts.stream().filter(i -> "tv.dorlanex.install_report".equals(i.getAction())).findFirst().get();
        assertTrue(report.hasCategory("tv.dorlanex.launcher_services"));
        return report;
    }

    @Test
    public void installServiceInstallsTheUpdatersApkAndReports() throws Exception {
        mediaAppApk(apk("media app"));
        // MEDIAAPP_NAME installs the file the media app updater holds, written just above.
        assertEquals(InstallServiceContract.INSTALLATION_COMPLETED, installReport(InstallServiceContract.MEDIAAPP_NAME).getIntExtra("install_result", -1));
    }

    @Test
    public void installServiceReportsAFailureForAMissingOrUnknownType() {
        assertEquals(InstallServiceContract.INSTALLATION_FAILED, installReport(null).getIntExtra("install_result", -1));
        // Clearing the recorded broadcasts lets the second call find only its own report.
        shadowOf(app()).clearBroadcastIntents();
        // A type the service does not handle reports failure as a missing one does.
        assertEquals(InstallServiceContract.INSTALLATION_FAILED, installReport("player").getIntExtra("install_result", -1));
    }

    @Test
    public void theSettingsAppInstallerTaskInstallsTheDownloadedSettingsAppOnASmotreshkaBox() throws Exception {
        // The saved value is put back in finally whatever the test does.
        int build = ApplicationConfig.app;
        ApplicationConfig.app = ApplicationConfig.APPLICATION_SMOTRESHKA;
        try {
            setDevice("smbox110 rk312x 20230101", "Lifestream");
            byte[] notAZip = "settings app".getBytes();
            // Publishes version 30000 with minimum 21000; the payload is not a zip.
            publish("/launcher/AppSettings", "N3Settings", 30000, notAZip, 21000);
            activity = startLauncher();
            runTask("SETTINGS_UPDATER");
            // The download is done once the updater reports the published version code.
            idleUntil("the download", () -> app().getSettingsUpdater().currentVersionCode() == 30000);

            runTask("SETTINGS_APP_INSTALLER");
            // The installer task must not ask to launch the settings app afterwards.
            assertFalse(app().getSettingsAppInstaller().getIsNeedLaunchSettingsApp());
            // su pm install refuses what isn't an apk: the package installer gets the downloaded file
            idleUntil("the package installer", () -> {
                Intent intent = nextStartedActivity(activity);
                return intent != null && intent.getDataString().endsWith("N3Settings.apk");
            });
        } finally {
            ApplicationConfig.app = build;
        }
    }
}

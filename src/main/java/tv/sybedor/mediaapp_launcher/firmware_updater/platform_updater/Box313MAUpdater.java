/*
 * Installs firmware through Android's RecoverySystem from a fixed file in the recovery cache
 * directory. The same file serves as both arguments of the Firmware, so no staging move is needed
 * and onPreUpdate does nothing. onUpdate hands the file to recovery, and onPostUpdate deletes it.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;
import java.io.IOException;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;

public class Box313MAUpdater implements BoxUpdater {
    private final static String FIRMWARE_DIR = "/cache/recovery";
    private final static String FIRMWARE_NAME = "ota.zip";
    private final static String FIRMWARE_PATH = FIRMWARE_DIR + "/" + FIRMWARE_NAME;

    private final File firmwareFile;

    private final Context context;

    public Box313MAUpdater(Context context) {
        // Keeps the application context so this updater does not hold on to a shorter-lived caller
        // context.
        this.context = context.getApplicationContext();
        this.firmwareFile = new File(FIRMWARE_PATH);
    }

    @Override
    public Firmware onPreLoad(File targetDirectory) {
        return new Firmware(this.firmwareFile, this.firmwareFile);
    }

    @Override
    public void onPreUpdate() {
        // do nothing
    }

    @Override
    public void onUpdate() {
        try {
            // On success installPackage reboots the device into recovery, so code after it
            // normally does not run; an IOException is only logged.
            RecoverySystem.installPackage(context, firmwareFile);
        } catch (IOException e) {

            ScreenLog.message("FirmwareUpdater", "install exception: " + e.toString());
        }
    }

    @Override
    public void onPostUpdate() {
        if (this.firmwareFile.exists()) {
            this.firmwareFile.delete();
        }
    }
}

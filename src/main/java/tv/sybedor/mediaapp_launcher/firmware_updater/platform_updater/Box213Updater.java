/*
 * Stages firmware for an install started through a platform upgrade activity. onPreLoad ignores
 * the target directory and returns a Firmware built from a fixed final file and a temporary file
 * in the same directory. onPreUpdate moves the temporary file onto the final name, onUpdate starts
 * the activity with the final file's path, and onPostUpdate removes whichever of the two files
 * still exists.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;

public class Box213Updater implements BoxUpdater {

    private final static String FIRMWARE_DIR = "/mnt/internal_sd";

    private final static String TMP_FIRMWARE_NAME = "tmp_update.zip";
    private final static String FIRMWARE_NAME = "update.zip";

    private final File firmwareFile;
    private final File temporaryFirmwareFile;
    private final Context context;

    public Box213Updater(Context context) {
        this.context = context;

        this.firmwareFile = new File(FIRMWARE_DIR + "/" + FIRMWARE_NAME);
        this.temporaryFirmwareFile = new File(FIRMWARE_DIR + "/" + TMP_FIRMWARE_NAME);
    }

    @Override
    public Firmware onPreLoad(File targetDirectory) {
        return new Firmware(this.firmwareFile, this.temporaryFirmwareFile);
    }

    @Override
    public void onPreUpdate() {
        try {
            // A rename is tried first, with FileUtilities.move as the fallback when it fails; any
            // exception is swallowed, so a failed move is not reported and onUpdate still passes
            // the final path.
            if (!this.temporaryFirmwareFile.renameTo(this.firmwareFile)) {
                FileUtilities.move(this.temporaryFirmwareFile, this.firmwareFile);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onUpdate() {
        try {
            final String extraImagePath = this.firmwareFile.getPath();

            Intent intent = new Intent();
            intent.setAction("rockchip.intent.action.checkUpgrade");
            // NEW_TASK is needed because the stored context may not be an activity, and Android
            // requires this flag when starting an activity from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("android.rockchip.update.extra.IMAGE_PATH", extraImagePath);

            // Failures such as no activity handling the action are written to the screen log
            // instead of thrown.
            this.context.startActivity(intent);
        } catch (Exception e) {
            ScreenLog.message("Updater", e.toString());
        }
    }

    @Override
    public void onPostUpdate() {
        if (this.firmwareFile.exists()) {
            this.firmwareFile.delete();
        }

        if (this.temporaryFirmwareFile.exists()) {
            this.temporaryFirmwareFile.delete();
        }
    }
}

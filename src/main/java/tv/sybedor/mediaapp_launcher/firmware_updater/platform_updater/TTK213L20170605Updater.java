/*
 * Uses the same staging scheme as the other internal-storage updater: onPreLoad returns fixed
 * final and temporary files in one directory, and onPreUpdate moves the temporary file onto the
 * final name. onUpdate is not overridden, so the interface's empty default runs and nothing here
 * starts the install. onPostUpdate deletes only the final file.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import android.content.Context;

import java.io.File;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;

public class TTK213L20170605Updater implements BoxUpdater {

    private final static String FIRMWARE_DIR = "/mnt/internal_sd";

    private final static String TMP_FIRMWARE_NAME = "tmp_update.zip";
    private final static String FIRMWARE_NAME = "update.zip";

    private final File firmwareFile;
    private final File temporaryFile;

    public TTK213L20170605Updater(Context context) {
        this.temporaryFile = new File(FIRMWARE_DIR + "/" + TMP_FIRMWARE_NAME);
        this.firmwareFile = new File(FIRMWARE_DIR + "/" + FIRMWARE_NAME);
    }

    @Override
    public Firmware onPreLoad(File targetDirectory) {
        return new Firmware(this.firmwareFile, this.temporaryFile);
    }

    @Override
    public void onPreUpdate() {
        try {
            // A rename is tried first, then FileUtilities.move as the fallback; exceptions from
            // either are discarded.
            if (!this.temporaryFile.renameTo(this.firmwareFile)) {
                FileUtilities.move(this.temporaryFile, this.firmwareFile);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPostUpdate() {
        if (this.firmwareFile.exists()) {
            this.firmwareFile.delete();
        }
    }
}

/*
 * Holds two file handles, labelled by toString as the temp file (fileToSaveFirmware) and the
 * firmware file (realFirmware), and can delete both or report whether each exists. Neither handle
 * is checked when the object is built, so either may be null, and deleteAll and toString both
 * allow for that.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.model;

import java.io.File;

public class Firmware {

    private final File realFirmware;
    private final File fileToSaveFirmware;

    public Firmware(File realFirmware, File fileToSaveFirmware) {
        this.realFirmware = realFirmware;
        this.fileToSaveFirmware = fileToSaveFirmware;
    }

    public File getRealFirmware() {
        return realFirmware;
    }

    public File getFileToSaveFirmware() {
        return fileToSaveFirmware;
    }

    /**
     * Each delete's result is ignored, so a file that cannot be removed stays on disk without any
     * sign to the caller.
     */
    public void deleteAll() {
        if (realFirmware != null && realFirmware.exists()) {
            realFirmware.delete();
        }
        if (fileToSaveFirmware != null && fileToSaveFirmware.exists()) {
            fileToSaveFirmware.delete();
        }
    }

    @Override
    public String toString() {
        // The temp file is reported first, the reverse of the constructor's argument order.
        return String.format("temp file state - %s, firmware file state - %s",
                getFileState(fileToSaveFirmware), getFileState(realFirmware));
    }

    private String getFileState(File file) {
        if (file == null) {
            return "file is null";
        }
        return String.format("path: %s, exists: %s", file.getPath(), String.valueOf(file.exists()));
    }

}

/*
 * Lifecycle hooks for platform-specific firmware installs; by default the download goes to tmp.zip
 * inside the given directory and the other three hooks do nothing.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater;

import java.io.File;

import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;

public interface BoxUpdater {

    default Firmware onPreLoad(File targetDirectory) {
        String filePath = targetDirectory.getPath() + "/tmp.zip";
        File tmpFile = new File(filePath);

        return new Firmware(tmpFile, tmpFile);
    };

    default void onPreUpdate() {};

    default void onUpdate() {};

    default void onPostUpdate() {};
}

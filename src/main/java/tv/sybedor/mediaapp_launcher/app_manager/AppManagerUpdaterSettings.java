/*
 * Holds the updater's fixed settings: base URL, root folder, public key name, two fixed file
 * names, and a per-model version file URL built once in the constructor.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import java.io.File;

import tv.sybedor.mediaapp_launcher.KnownDevices;

public class AppManagerUpdaterSettings {
    public final String baseUrl;
    public final File rootFolder;
    public final String versionFileUrl;
    public final String publicKeyName;
    public final String APK_FILE = "apk_to_update.apk";
    public final String UPDATE_INFO = "app_manager_update_info.json";

    private final String PATH = "/app_manager/";
    private final String EXTENSION = ".json";


    public AppManagerUpdaterSettings(String baseUrl, File rootFolder, String publicKeyName) {
        this.baseUrl = baseUrl;
        this.rootFolder = rootFolder;
        this.publicKeyName = publicKeyName;

        // The model is read once here, so each device model gets its own JSON file; a baseUrl
        // ending in a slash produces a double slash before app_manager.
        this.versionFileUrl = baseUrl
                + PATH
                + KnownDevices.getModel().toString()
                + EXTENSION;
    }
}

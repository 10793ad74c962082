/*
 * Derives the remote URLs and local file paths for background updating from a base URL and a local
 * path, joining each part with a slash.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

public class Settings {

    public final String ASSET_BACKGROUND_FOLDER = "backgrounds";
    /**
     * Same value as the asset folder name, but used under the local path for downloaded images.
     */
    public final String DOWNLOADED_BACKGROUNDS_FOLDER = "backgrounds";
    public final String PROPERTIES_FILE_NAME = "backgrounds.properties";
    public final String BACKGROUNDS_PROPERTY = "backgrounds";
    public final String CHECKSUMS_PROPERTY = "checksums";
    public final String SWITCH_PERIOD_PROPERTY = "switch_period";
    public final String baseUrl;
    public final String publicKeyName;
    public final String propertiesFileUrl;
    public final String signatureFileUrl;
    public final String propertiesFilePath;
    public final String tmpPropertiesFilePath;
    public final String downloadedBackgroundsPath;
    public final String tmpFolderPath;


    public Settings(String baseUrl, String localPath, String publicKeyName) {
        this.baseUrl = baseUrl;
        this.publicKeyName = publicKeyName;
        this.propertiesFileUrl = baseUrl + "/" + PROPERTIES_FILE_NAME;
        // For baseUrl "b" this gives "b/backgrounds.properties.sig".
        this.signatureFileUrl = propertiesFileUrl + ".sig";
        this.propertiesFilePath = localPath + "/" + PROPERTIES_FILE_NAME;
        // The temporary properties file and folder sit beside the final ones in localPath.
        this.tmpPropertiesFilePath = localPath + "/backgrounds_tmp.properties";
        this.downloadedBackgroundsPath = localPath + "/" + DOWNLOADED_BACKGROUNDS_FOLDER;
        this.tmpFolderPath = localPath + "/backgrounds_tmp";
    }
}

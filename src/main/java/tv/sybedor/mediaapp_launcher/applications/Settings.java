/*
 * Holds fixed settings for fetching an app filter file and its signature into a local root folder,
 * with the public key, local file names, attempt count and timeout in milliseconds.
 */
package tv.sybedor.mediaapp_launcher.applications;

import java.io.File;

public class Settings {
    public final String baseUrl;
    public final String appFilterUrl;
    public final String signatureUrl;
    public final File rootFolder;
    public final String publicKey;
    public final String APP_FILTER_FILE_NAME = "app_filter.json";
    public final String SIGNATURE_FILE_NAME = APP_FILTER_FILE_NAME + ".sig";
    public final String ENABLED_APPS_FILE_NAME = "enabled_apps.json";
    public final int ATTEMPTS_TO_UPDATE = 3;
    public final int TIMEOUT_MS = 30000;

    public Settings(String baseUrl, File rootFolder, String publicKey) {
        this.baseUrl = baseUrl;
        // The filter URL is built from baseUrl, and the signature URL appends ".sig" to it: base
        // "B" gives "B/app_filter/app_filter.json" and "B/app_filter/app_filter.json.sig".
        appFilterUrl = baseUrl + "/app_filter/" + APP_FILTER_FILE_NAME;
        signatureUrl = appFilterUrl + ".sig";
        this.rootFolder = rootFolder;
        this.publicKey = publicKey;
    }
}

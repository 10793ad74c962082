/*
 * Holds the settings for the Google services updater: a base URL, a root folder and a public key
 * name. The constructor derives the version-file and signature-file URLs by joining each file name
 * to the base URL with a slash.
 */
package tv.sybedor.mediaapp_launcher.googleserv_updater;

import java.io.File;

public class GSUpdaterSettings {
    public final String baseUrl;
    public final String versionFileUrl;
    public final String signatureFileUrl;
    public final String publicKeyName;
    public final File rootFolder;

    public final String VERSION_FILE_NAME = "google_play_services_update.json";
    public final String SIGNATURE_FILE_NAME = VERSION_FILE_NAME + ".sig";
    public final String GOOGLE_SERVICE_FILE = "google_service.apk";
    public final String GS_UPDATE_INFO = "google_service_update_info.json";

    public GSUpdaterSettings(final String baseUrl, final File rootFolder, final String publicKey) {
        this.baseUrl = baseUrl;
        this.rootFolder = rootFolder;
        this.publicKeyName = publicKey;
        // Instance field initializers run before the constructor body, so VERSION_FILE_NAME is
        // already set here; a base of "x" gives "x/google_play_services_update.json" and
        // "x/google_play_services_update.json.sig".
        this.versionFileUrl = baseUrl + "/" + VERSION_FILE_NAME;
        this.signatureFileUrl = baseUrl + "/" + SIGNATURE_FILE_NAME;
    }
}

/*
 * Holds where the check data comes from and where it is kept locally. The constructor derives the
 * version and signature file URLs by joining the base URL, a "/", and each fixed file name.
 */
package tv.sybedor.mediaapp_launcher.adb_checker;

import java.io.File;

public class ADBCheckerSettings {

    public final String VERSION_FILE_NAME = "adb_checker.json";
    public final String SIGNATURE_FILE_NAME = "adb_checker.json.sig";

    public final String baseUrl;
    public final File rootFolder;
    public final String publicKeyName;
    public final String versionFileUrl;
    public final String signatureFileUrl;

    public ADBCheckerSettings(String baseUrl, File rootFolder, String publicKeyName) {
        this.baseUrl = baseUrl;
        this.rootFolder = rootFolder;
        this.publicKeyName = publicKeyName;
        versionFileUrl = baseUrl + "/" + VERSION_FILE_NAME;
        signatureFileUrl = baseUrl + "/" + SIGNATURE_FILE_NAME;
    }
}

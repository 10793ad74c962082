/*
 * Fixed package names and content-provider authorities; the file-provider authority is built from
 * PACKAGE, so it follows any change to PACKAGE.
 */
package tv.sybedor.mediaapp_launcher;

public class SelfPackage {
    public static final String PACKAGE = "tv.dorlanex";
    public static final String FILE_PROVIDER_AUTHORITIES = SelfPackage.PACKAGE + ".fileprovider";

    public static final String MEDIAAPP_PROVIDER_AUTHORITIES = "tv.n3_stb.mediaapp_provider";
    public static final String SETTINGS_PACKAGE = "tv.n3.stb_settings";
}

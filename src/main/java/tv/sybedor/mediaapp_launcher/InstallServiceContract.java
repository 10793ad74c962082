/*
 * Shared install constants: APP_TYPE_KEY names the key whose value is one of the four component
 * names, and two integer codes report whether installation completed or failed.
 */
package tv.sybedor.mediaapp_launcher;

/**
 * Values for APP_TYPE_KEY:
 * {MEDIAAPP_NAME,
 *  LAUNCHER_NAME,
 *  SETTINGS_NAME,
 *  FIRMWARE_NAME}
 */
public class InstallServiceContract {
    public static final String APP_TYPE_KEY = "application_type";
    public static final String LAUNCHER_NAME = "launcher";
    public static final String MEDIAAPP_NAME = "mediaapp";
    public static final String SETTINGS_NAME = "settings";
    public static final String FIRMWARE_NAME = "firmware";

    public static final int INSTALLATION_COMPLETED = 0;
    public static final int INSTALLATION_FAILED = 1;
}

/*
 * Reports the installed versions of the media app and of this launcher, plus the device firmware
 * version. The firmware version is read once, from a new DeviceInfo, when the object is
 * constructed. The app versions are looked up on every call. Missing apps are reported as "-".
 */
package tv.sybedor.mediaapp_launcher.about.domain.update;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class CurrentVersions {

    @NonNull private final Context context;
    @Nullable private String firmwareVersion;


    public CurrentVersions(@NonNull Context context) {
        this.context = context;
        firmwareVersion = new DeviceInfo().getFirmwareVersion();
    }

    /**
     * Возвращает установленную версию медиаприложения или "-",
     * если медиаприложение не установлено.
     * @return Версия медиаприложения или "-", если медиаприложение отсутствует
     */
    @NonNull
    public String getMediaAppVersion() {
        final InstalledApplication mediaApp = InstalledApplicationsList.mediaapp(context);
        return mediaApp != null ? mediaApp.versionName() : "-";
    }

    /**
     * Возвращает установленную версию лаунчера или "-",
     * если лаунчер не установлен.
     * @return Версия лаунчера или "-", если лаунчер отсутствует
     */
    @NonNull
    public String getLauncherVersion() {
        // Looks up the package this code runs in, that is, the launcher itself.
        final InstalledApplication mediaApp = InstalledApplicationsList.app(context, context.getPackageName());
        return mediaApp != null ? mediaApp.versionName() : "-";
    }

    @NonNull
    @SuppressWarnings("WeakerAccess")
    public String getFirmwareVersion() {
        //noinspection ConstantConditions
        return firmwareVersion;
    }

    /**
     * True when the media-app version is "-" (app not found) or empty.
     */
    public boolean mediaAppNotInstalled() {
        final String mediaAppVersion = getMediaAppVersion();
        return mediaAppVersion == null || mediaAppVersion.isEmpty() || mediaAppVersion.equals("-");
    }

    /**
     * Reorders an 8-character string from positions 0-3, 4-5, 6-7 into 6-7/4-5/0-3, so "12345678"
     * becomes "78/56/1234". Null gives "", and any other length is returned unchanged.
     */
    @NonNull
    public static String formatFirmwareVersion(@Nullable String firmwareVersion) {
        if (firmwareVersion == null) {
            return "";
        }
        if (firmwareVersion.length() != 8) {
            return firmwareVersion;
        }
        return firmwareVersion.substring(6) + "/" + firmwareVersion.substring(4, 6) + "/" + firmwareVersion.substring(0, 4);
    }
}

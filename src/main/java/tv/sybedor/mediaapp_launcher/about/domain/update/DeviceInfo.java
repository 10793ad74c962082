/*
 * Collects the device model, Android release and firmware version into a string map once, at
 * construction. Known devices get a branded model name from KnownDevices and a firmware token
 * parsed from the build display string. Other devices use the raw Build model and incremental
 * version. An empty model or firmware value is stored as "-".
 */
package tv.sybedor.mediaapp_launcher.about.domain.update;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import tv.sybedor.mediaapp_launcher.KnownDevices;

public class DeviceInfo {

    public static final String MODEL = "model";
    public static final String ANDROID_VERSION = "android_version";
    public static final String FIRMWARE_VERSION = "firmware_version";


    @NonNull
    private final Map<String, String> deviceInfoMap;

    /**
     * Класс для получения информации об устройстве.
     */
    public DeviceInfo() {
        deviceInfoMap = parseDeviceInfo();
    }


    /**
     * Returns "" for a key that was never stored, so callers never receive null for the three keys
     * this class fills.
     */
    @NonNull
    public String getValue(@NonNull String key) {
        return deviceInfoMap.containsKey(key) ? deviceInfoMap.get(key) : "";
    }

    @NonNull
    public String getFirmwareVersion() {
        return getValue(FIRMWARE_VERSION);
    }

    @NonNull
    public String getModel() {
        return getValue(MODEL);
    }

    @NonNull
    public String getAndroidVersion() {
        return getValue(ANDROID_VERSION);
    }


    @NonNull
    private Map<String, String> parseDeviceInfo() {
        final Map<String, String> deviceInfoMap = new HashMap<>();
        final String androidVersion = Build.VERSION.RELEASE;
        final String model;
        final String firmwareVersion;

        // The source of model and firmware depends on whether KnownDevices recognises the
        // hardware.
        if (KnownDevices.getModel() == KnownDevices.Model.UNKNOWN) {
            model = Build.MODEL;
            firmwareVersion = Build.VERSION.INCREMENTAL;
        } else {
            model = KnownDevices.getBrandedModel();
            firmwareVersion = parseFirmwareVersion();
        }

        deviceInfoMap.put(MODEL, TextUtils.isEmpty(model) ? "-" : model);
        // The Android release is stored as reported, with no "-" substitution.
        deviceInfoMap.put(ANDROID_VERSION, androidVersion);
        deviceInfoMap.put(FIRMWARE_VERSION, TextUtils.isEmpty(firmwareVersion) ? "-" : firmwareVersion);

        return deviceInfoMap;
    }

    /**
     * Takes the third whitespace-separated token of Build.DISPLAY and reformats it. For "a b
     * 12345678 c" the token is "12345678", which gives "78/56/1234". With fewer than three tokens
     * it returns "-".
     */
    @NonNull
    private String parseFirmwareVersion() {
        final String[] deviceInfoParts = Build.DISPLAY.split("\\s+");
        return deviceInfoParts.length >= 3 ? formatFirmwareVersion(deviceInfoParts[2]) : "-";
    }

    /**
     * Inserts "-" at every boundary between a digit and a non-digit, so "ab12c" becomes "ab-12-c".
     * An empty or null input gives "".
     */
    @NonNull
    private String formatModel(@Nullable String model) {
        if (TextUtils.isEmpty(model)) {
            return "";
        }
        return TextUtils.join("-", model.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)"));
    }

    /**
     * Same reordering as CurrentVersions.formatFirmwareVersion: an 8-character "12345678" becomes
     * "78/56/1234". Other lengths are returned unchanged, and null gives "".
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

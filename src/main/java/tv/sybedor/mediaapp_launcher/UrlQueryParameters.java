/*
 * Collects device and app details as named string values in one static map and appends them to a
 * URL as a query string. init() must run before any setter or addQuery, because until then the map
 * is null and every call throws a NullPointerException. Each setter stores its value under a fixed
 * key only when the value is non-null and non-empty, and replaces any earlier value. addQuery
 * later reads the whole map and URL-encodes each value.
 */
package tv.sybedor.mediaapp_launcher;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UrlQueryParameters {
    /**
     * Shared by all callers. A ConcurrentHashMap lets setters run while addQuery iterates, and the
     * iteration does not fail with a concurrent modification error.
     */
    private static Map<String, String> mParameters;

    /**
     * Creates a new map, so calling this again drops every value set so far.
     */
    static void init() {
        mParameters = new ConcurrentHashMap<>();
    }

    /**
     * Stores each address under its list position, so a list of two addresses gives the keys
     * macAddress.0 and macAddress.1. A null list leaves the map unchanged.
     */
    static void setMacAddresses(List<String> macAddresses) {
        if (macAddresses == null) return;
        for (int index = 0; index < macAddresses.size(); ++index) {
            mParameters.put("macAddress." + String.format("%d", index), macAddresses.get(index));
        }
    }
    public static void setDevId(String string) {
        // Null and empty strings are ignored rather than stored, so the earlier value stays. Every
        // setter below uses the same check.
        if (string != null && !string.isEmpty() ) mParameters.put("devId", string);
    }
    public static void setFirstLaunchTime(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("firstLaunchTime", string);
    }
    public static void setAppVersion(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("appVersion", string);
    }
    public static void setAppVersionName(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("appVersionName", string);
    }
    public static void setAppUpdateVersion(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("appUpdateVersion", string);
    }
    public static void setAppUpdateVersionName(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("appUpdateVersionName", string);
    }
    public static void setStorageFreeSpace(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("storageFreeSpace", string);
    }
    public static void setLauncherVersion(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("launcherVersion", string);
    }
    public static void setLauncherVersionName(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("launcherVersionName", string);
    }
    public static void setLauncherUpdateVersion(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("launcherUpdateVersion", string);
    }
    public static void setLauncherUpdateVersionName(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("launcherUpdateVersionName", string);
    }
    public static void setOSVersion(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("osVersion", string);
    }
    public static void setFirmwareVersion(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("firwareVersion", string);
    }
    public static void setFirmwareUpdateVersion(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("firwareUpdateVersion", string);
    }
    public static void setKernelVersion(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("kernelVersion", string);
    }
    public static void setModelName(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("modelName", string);
    }
    public static void setManufacturerName(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("manufacturerName", string);
    }
    public static void setBuildId(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("buildId", string);
    }
    public static void setVersionIncremental(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("versionIncremental", string);
    }
    public static void setBuildDisplay(String string) {
        if (string != null && !string.isEmpty() ) mParameters.put("buildDisplay", string);
    }

    /**
     * Joins key=value pairs with '&' in the map's iteration order, which is not fixed. Only the
     * values are URL-encoded; the keys are appended as they are.
     */
    public static String addQuery(String url) {
        String query = "";
        for (String key: mParameters.keySet()) {
            String val = mParameters.get(key);
            // Empty values can still arrive through setMacAddresses, which does not filter its
            // entries, so they are dropped here.
            if (key.isEmpty() || val.isEmpty()) continue;
            // Puts a separator only between pairs, never before the first one.
            query += query.isEmpty() ? "" : "&";
            query += key + "=" + URLEncoder.encode(val);
        }
        // When there is nothing to add, the URL comes back unchanged, with no trailing '?'.
        if (query.isEmpty()) return url;
        // Example: with only devId set to "a b", "/list" becomes "/list?devId=a+b", and
        // "/list?p=1" becomes "/list?p=1&devId=a+b".
        return url.indexOf('?') >= 0 ? url + "&" + query : url + "?" + query;
    }
}

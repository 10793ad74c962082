/*
 * Turns a JSON array of update descriptions into a list of AppManagerUpdateItem objects.
 * createFromJson parses the text and hands each element to parseItem; an element that throws or is
 * rejected is dropped, and unparsable input yields an empty list rather than an exception. An item
 * is kept only if it has a package id and either has the delete flag set or has both an APK path
 * and an md5.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManagerUpdateFileParser {

    /**
     * Keys looked up in each array element; only package_id is mandatory, and the others fall back
     * to empty, zero, false or null when absent.
     */
    private static final String JSON_WIFI_MAC_FILTER_FILE = "wifi_mac_filter_file";
    private static final String JSON_FIRMWARE_VERSIONS = "firmware_versions";
    private static final String JSON_ETH_MAC_FILTER_FILE = "eth_mac_filter_file";
    private static final String JSON_MD5 = "md5";
    private static final String JSON_VERSION_CODE = "version_code";
    private static final String JSON_PATH_TO_APK = "path_to_apk";
    private static final String JSON_PACKAGE_ID = "package_id";
    private static final String JSON_FROM_VERSION_CODES = "from_versions";
    private static final String JSON_DELETE_FROM_DEVICE = "delete_from_device";


    /**
     * The bytes are decoded with the platform default charset before parsing.
     */
    public static List<AppManagerUpdateItem> createFromJson(byte[] data) {
        return createFromJson(new String(data));
    }

    public static List<AppManagerUpdateItem> createFromJson(String jsonString) {
        List<AppManagerUpdateItem> result = new ArrayList<>();

        JSONArray jsonArray = null;

        try {
            // A parse failure leaves jsonArray null, and the method then returns the empty list.
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException | NullPointerException ignored) {
        }

        if (jsonArray != null && jsonArray.length() != 0) {

            for (int i = 0; i < jsonArray.length(); i++) {

                AppManagerUpdateItem item = null;

                try {
                    // getJSONObject throws when the element is not an object, for example a bare
                    // number; that element is skipped and the loop continues with the next one.
                    item = parseItem(jsonArray.getJSONObject(i));
                } catch (JSONException | NullPointerException ignored) {
                }

                if (item != null) result.add(item);
            }
        }

        return result;
    }

    private static AppManagerUpdateItem parseItem(JSONObject jsonObject) throws JSONException, NullPointerException {
        if (jsonObject == null) return null;

        String pathToApk;
        int versionCode;
        String md5;
        String ethMacFilterFile;
        String wifiMacFilterFile;
        boolean deleteFromDevice;
        int[] fromVersions;
        int[] firmwareVersions;

        // getString throws JSONException when package_id is missing; the caller catches it and
        // discards the whole item.
        String packageId = jsonObject.getString(JSON_PACKAGE_ID);

        pathToApk = "";
        if (jsonObject.has(JSON_PATH_TO_APK)) {
            pathToApk = jsonObject.getString(JSON_PATH_TO_APK);
        }

        versionCode = 0;
        if (jsonObject.has(JSON_VERSION_CODE)) {
            versionCode = jsonObject.getInt(JSON_VERSION_CODE);
        }

        md5 = "";
        if (jsonObject.has(JSON_MD5)) {
            md5 = jsonObject.getString(JSON_MD5);
        }

        ethMacFilterFile = "";
        if (jsonObject.has(JSON_ETH_MAC_FILTER_FILE)) {
            ethMacFilterFile = jsonObject.getString(JSON_ETH_MAC_FILTER_FILE);
        }

        wifiMacFilterFile = "";
        if (jsonObject.has(JSON_WIFI_MAC_FILTER_FILE)) {
            wifiMacFilterFile = jsonObject.getString(JSON_WIFI_MAC_FILTER_FILE);
        }

        deleteFromDevice = false;
        if (jsonObject.has(JSON_DELETE_FROM_DEVICE)) {
            deleteFromDevice = jsonObject.getBoolean(JSON_DELETE_FROM_DEVICE);
        }

        // Example: {"package_id":"a","delete_from_device":true} is kept with empty path and md5,
        // while {"package_id":"a","path_to_apk":"x"} has no md5 and returns null, so it is
        // skipped.
        if (!deleteFromDevice && (pathToApk.isEmpty() || md5.isEmpty())) return null;

        // An absent key leaves the array null, which stays distinct from an empty array given as
        // []; a non-integer element makes getInt throw and discards the whole item.
        fromVersions = null;
        if (jsonObject.has(JSON_FROM_VERSION_CODES)) {
            JSONArray jsonArray = jsonObject.getJSONArray(JSON_FROM_VERSION_CODES);
            fromVersions = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                fromVersions[i] = jsonArray.getInt(i);
            }
        }

        firmwareVersions = null;
        if (jsonObject.has(JSON_FIRMWARE_VERSIONS)) {
            JSONArray jsonArray = jsonObject.getJSONArray(JSON_FIRMWARE_VERSIONS);
            firmwareVersions = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                firmwareVersions[i] = jsonArray.getInt(i);
            }
        }

        return new AppManagerUpdateItem.Builder()
                .fromVersions(fromVersions)
                .firmwareVersions(firmwareVersions)
                .packageId(packageId)
                .pathToApk(pathToApk)
                .versionCode(versionCode)
                .md5(md5)
                .ethMacFilterFile(ethMacFilterFile)
                .wifiMacFilterFile(wifiMacFilterFile)
                .deleteFromDevice(deleteFromDevice)
                .build();
    }
}

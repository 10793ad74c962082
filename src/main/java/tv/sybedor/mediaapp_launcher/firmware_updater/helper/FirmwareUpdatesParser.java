/*
 * Turns the update-list JSON, an array of objects, into FirmwareUpdateItem values. Each object may
 * hold a "from" object describing the device and firmware the update applies to, and a "to" object
 * naming the target version, file and MD5. It may also hold top-level method, forced and
 * fraction_of_users fields. Absent keys get defaults rather than errors, so an object with no keys
 * still parses.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;

public class FirmwareUpdatesParser {
    private static final String JSON_FROM = "from";
    private static final String JSON_FROM_FIRMWARE_VERSION = "firmware_version";
    private static final String JSON_TO = "to";
    /**
     * Same key as JSON_FROM_FIRMWARE_VERSION; the two are told apart only by the nested object
     * they are read from.
     */
    private static final String JSON_TO_FIRMWARE_VERSION = "firmware_version";
    private static final String JSON_FIRMWARE_FILE = "firmware_file";
    private static final String JSON_FIRMWARE_FILE_MD5 = "firmware_file_md5";
    private static final String JSON_FRACTION_OF_USERS = "fraction_of_users";
    private static final String JSON_BRANDED_MODEL = "branded_model";
    private static final String JSON_MODEL = "model";
    private static final String JSON_LAUNCHER_KEY = "launcher_key";
    private static final String JSON_ETH_MAC_FILE_KEY = "ethernet_mac_filter_file";
    private static final String JSON_WIFI_MAC_FILE_KEY = "wifi_mac_filter_file";
    private static final String JSON_METHOD = "method";
    private static final String JSON_FORCED = "forced";

    public static List<FirmwareUpdateItem> createFromJson(String json) {
        List<FirmwareUpdateItem> list = new ArrayList<>();
        // Items are appended one at a time, so an exception stops the loop. Items before the
        // failing one are kept and returned, while it and everything after it are dropped. For
        // example, a malformed third entry of five returns only the first two.
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); ++i) {
                list.add(parseItem(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        return list;
    }

    private static FirmwareUpdateItem parseItem(JSONObject jsonFirmwareItem) throws JSONException {
        if (jsonFirmwareItem == null) {
            return null;
        }

        String brandedModel = "";
        String model = "";
        String launcherKey = "";
        String ethMacFilterFile = "";
        String wifiMacFilterFile = "";
        // -1 marks a missing version in both from and to. A present key holding a non-integer
        // throws JSONException instead, which ends the whole parse.
        int fromFirmwareVersion = -1;
        if (jsonFirmwareItem.has(JSON_FROM)) {
            JSONObject jsonFrom = jsonFirmwareItem.getJSONObject(JSON_FROM);
            brandedModel = jsonFrom.has(JSON_BRANDED_MODEL) ? jsonFrom.getString(JSON_BRANDED_MODEL) : "";
            model = jsonFrom.has(JSON_MODEL) ? jsonFrom.getString(JSON_MODEL) : "";
            fromFirmwareVersion = jsonFrom.has(JSON_FROM_FIRMWARE_VERSION) ? jsonFrom.getInt(JSON_FROM_FIRMWARE_VERSION) : -1;
            launcherKey = jsonFrom.has(JSON_LAUNCHER_KEY) ? jsonFrom.getString(JSON_LAUNCHER_KEY) : "";
            ethMacFilterFile = jsonFrom.has(JSON_ETH_MAC_FILE_KEY) ? jsonFrom.getString(JSON_ETH_MAC_FILE_KEY) : "";
            wifiMacFilterFile = jsonFrom.has(JSON_WIFI_MAC_FILE_KEY) ? jsonFrom.getString(JSON_WIFI_MAC_FILE_KEY) : "";
        }

        int toFirmwareVersion = -1;
        String toFirmwareFile = "";
        String toFirmwareFileMd5 = "";
        if (jsonFirmwareItem.has(JSON_TO)) {
            JSONObject jsonTo = jsonFirmwareItem.getJSONObject(JSON_TO);
            toFirmwareVersion = jsonTo.has(JSON_TO_FIRMWARE_VERSION) ? jsonTo.getInt(JSON_TO_FIRMWARE_VERSION) : -1;
            toFirmwareFile = jsonTo.has(JSON_FIRMWARE_FILE) ? jsonTo.getString(JSON_FIRMWARE_FILE) : "";
            toFirmwareFileMd5 = jsonTo.has(JSON_FIRMWARE_FILE_MD5) ? jsonTo.getString(JSON_FIRMWARE_FILE_MD5) : "";
        }

        String method = jsonFirmwareItem.has(JSON_METHOD) ? jsonFirmwareItem.getString(JSON_METHOD) : "";
        boolean isForced = jsonFirmwareItem.has(JSON_FORCED) && jsonFirmwareItem.getBoolean(JSON_FORCED);

        // Defaults to 1.0 when absent. FirmwareUserFractionChecker treats 1.0 as offering the
        // update to every stored device value in [0,1]. The JSON double is narrowed to float.
        float fractionOfUsers = 1.0f;
        if (jsonFirmwareItem.has(JSON_FRACTION_OF_USERS)) {
            fractionOfUsers = (float) jsonFirmwareItem.getDouble(JSON_FRACTION_OF_USERS);
        }

        // Empty strings and -1 are passed on as they are, so the builder receives every field
        // whether or not the JSON had it.
        return new FirmwareUpdateItem.Builder()
                .brandedModel(brandedModel)
                .model(model)
                .fromFirmwareVersion(fromFirmwareVersion)
                .launcherKey(launcherKey)
                .ethMacFilterFile(ethMacFilterFile)
                .wifiMacFilterFile(wifiMacFilterFile)
                .toFirmwareVersion(toFirmwareVersion)
                .firmwareFilePath(toFirmwareFile)
                .firmwareFileMd5(toFirmwareFileMd5)
                .fractionOfUsers(fractionOfUsers)
                .updateMethod(method)
                .forced(isForced).build();
    }
}

package tv.sybedor.mediaapp_launcher.googleserv_updater;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSUpdateFileParser {

    private static final String JSON_MODEL = "model";
    private static final String JSON_FIRMWARE_VERSIONS = "firmware_versions";
    private static final String JSON_FROM_SERVICES_VERSION = "from_google_play_services_version";
    private static final String JSON_PATH_TO_NEW_SERVICES = "path_to_new_services";
    private static final String JSON_NEW_SERVICES_VERSION = "version_of_new_services";
    private static final String JSON_MD5 = "md5";
    private static final String JSON_FORCED = "forced";

    /**
     * The static factory method to create a list of GSUpdateItem parsed from bytes with json string.
     * <h3>The correct string to parse: </h3>
     * [
     * {
     * "model": "xcv",                         // should match the model of the device
     * "firmware_versions": [123454, 42324],    // should contain the firmware version installed on the device
     * "from_google_play_services_version": [], // should contain Google Play Services VersionCode installed on the device
     * "path_to_new_services": "aasd",         // contains a url for the file to download
     * "version_of_new_services": 13435,       // it is a new Google Play Services VersionCode the item wants to install
     * "md5": "",
     * "forced": false
     * }
     * ]
     *
     * @param content bytes of the update list in json
     * @return List of items that can be directly used to find a suitable one
     */
    public static List<GSUpdateItem> createFromJson(byte[] content) {
        String jsonString = new String(content);
        return createFromJson(jsonString);
    }

    /**
     * The static factory method to create a list of GSUpdateItem parsed from json string .
     * <h3>The correct string to parse: </h3>
     * [
     * {
     * "model": "xcv",                         // should match the model of the device
     * "firmware_versions": [123454, 42324],    // should contain the firmware version installed on the device
     * "from_google_play_services_version": [], // should contain Google Play Services VersionCode installed on the device
     * "path_to_new_services": "aasd",         // contains a url for the file to download
     * "version_of_new_services": 13435,       // it is a new Google Play Services VersionCode the item wants to install
     * "md5": "",
     * "forced": false
     * }
     * ]
     *
     * @param content the update list as json string
     * @return List of items that can be directly used to find a suitable one
     */
    public static List<GSUpdateItem> createFromJson(String content) {
        List<GSUpdateItem> updateItemList = new ArrayList<>();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(content);
        } catch (JSONException | NullPointerException ignore) {
        }
        if (jsonArray != null && jsonArray.length() != 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                GSUpdateItem item = null;
                try {
                    item = parseItem(jsonArray.getJSONObject(i));
                } catch (JSONException | NullPointerException ignore) {
                }
                if(item != null){
                    updateItemList.add(item);
                }
            }
        }
        return updateItemList;
    }

    private static GSUpdateItem parseItem(JSONObject rawItem) throws JSONException, NullPointerException {
        if(rawItem == null){
            return null;
        }
        String model = rawItem.getString(JSON_MODEL);
        String pathToNewServices = rawItem.getString(JSON_PATH_TO_NEW_SERVICES);
        Integer newServicesVersion = rawItem.getInt(JSON_NEW_SERVICES_VERSION);
        String md5 = rawItem.getString(JSON_MD5);
        boolean forced = rawItem.getBoolean(JSON_FORCED);

        int[] fromVersions = null;
        if (rawItem.has(JSON_FROM_SERVICES_VERSION)) {
            JSONArray rawFromVersions = rawItem.getJSONArray(JSON_FROM_SERVICES_VERSION);
            fromVersions = new int[rawFromVersions.length()];
            for (int j = 0; j < rawFromVersions.length(); j++) {
                fromVersions[j] = rawFromVersions.getInt(j);
            }
        }

        int[] firmwareVersions = null;
        if (rawItem.has(JSON_FIRMWARE_VERSIONS)) {
            JSONArray rawVersions = rawItem.getJSONArray(JSON_FIRMWARE_VERSIONS);
            firmwareVersions = new int[rawVersions.length()];
            for (int j = 0; j < rawVersions.length(); j++) {
                firmwareVersions[j] = rawVersions.getInt(j);
            }
        }
        // we allow items where fromVersions and firmwareVersions may be null
        return new GSUpdateItem.Builder()
                .model(model)
                .fromVersions(fromVersions)
                .firmwareVersions(firmwareVersions)
                .pathToNewServices(pathToNewServices)
                .newServicesVersion(newServicesVersion)
                .md5(md5)
                .forced(forced)
                .build();
    }
}

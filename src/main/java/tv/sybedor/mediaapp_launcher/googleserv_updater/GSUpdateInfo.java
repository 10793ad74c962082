package tv.sybedor.mediaapp_launcher.googleserv_updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class keeps information about Google Service update that we can download:
 * a) pathToNewServices is a link to download the file from
 * b) newServicesVersion is a new Google Play Services Version Code
 * c) md5 is check sum of the file to download
 * d) forced tells whether the update should be installed forcefully
 */
public class GSUpdateInfo {

    private static final String JSON_PATH_TO_NEW_SERVICES = "path_to_new_services";
    private static final String JSON_NEW_SERVICES_VERSION = "new_services_version";
    private static final String JSON_MD5 = "md5";
    private static final String JSON_FORCED = "forced";

    /**
     * Reads the previously saved update information, so that it can be compared
     * with the currently offered update.
     *
     * @param pathToFile a fullname of the file with the saved json string with instance parameters
     * @return instance of GSUpdateInfo, or null if the path is empty or the file can't be read
     */
    public static GSUpdateInfo createFromFile(String pathToFile) {
        if (pathToFile == null || pathToFile.isEmpty()) {
            return null;
        }
        return createFromFile(new File(pathToFile));
    }

    /**
     * Reads the previously saved update information, so that it can be compared
     * with the currently offered update.
     *
     * @param file a File representation of a file where saved json string with instance parameters
     * @return instance of GSUpdateInfo, or null if the file can't be read
     */
    public static GSUpdateInfo createFromFile(File file) {
        if (file == null) {
            return null;
        }
        GSUpdateInfo gsUpdateInfo = null;
        try (
                FileReader fileReader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(fileReader)
        ) {
            String readString;
            StringBuilder stringBuilder = new StringBuilder();
            // readLine drops the line breaks, so the saved text is joined without separators. JSON
            // allows this between tokens.
            while ((readString = bufferedReader.readLine()) != null) {
                stringBuilder.append(readString);
            }
            gsUpdateInfo = createFromJson(stringBuilder.toString());
        } catch (IOException ignore) {
        }
        // Null here means the file could not be opened or read. Readable but unparseable content
        // still yields an instance with default values.
        return gsUpdateInfo;
    }

    /**
     * @param jsonString string with instance parameters
     * @return instance of GSUpdateInfo
     */
    public static GSUpdateInfo createFromJson(String jsonString) {
        String pathToNewServices = "";
        // A version of -1 and empty strings mark an object that could not be parsed.
        // createFromJson never returns null.
        int newServicesVersion = -1;
        String md5 = "";
        boolean forced = false;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            pathToNewServices = jsonObject.getString(JSON_PATH_TO_NEW_SERVICES);
            newServicesVersion = jsonObject.getInt(JSON_NEW_SERVICES_VERSION);
            md5 = jsonObject.getString(JSON_MD5);
            forced = jsonObject.getBoolean(JSON_FORCED);

        } catch (JSONException | NullPointerException ignore) {
            // a partially parsed object falls back to the default values
            pathToNewServices = "";
            newServicesVersion = -1;
            md5 = "";
            forced = false;
        }
        return new Builder()
                .pathToNewServices(pathToNewServices)
                .newServicesVersion(newServicesVersion)
                .md5(md5)
                .forced(forced)
                .build();
    }

    /**
     * @return string with instance parameters as json
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_PATH_TO_NEW_SERVICES, pathToNewServices);
            jsonObject.put(JSON_NEW_SERVICES_VERSION, newServicesVersion);
            jsonObject.put(JSON_MD5, md5);
            jsonObject.put(JSON_FORCED, forced);
        } catch (JSONException e) {
            // if we can't fill the object, we give back empty string
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * The method saving the instance parameters to json file
     *
     * @param pathToFile a fullname where to save the json string with instance parameters
     */
    public void saveToFile(String pathToFile) {
        if (pathToFile == null || pathToFile.isEmpty()) {
            return;
        }
        // If serialization fails this writes an empty string, which createFromJson later turns
        // into the default values.
        String jsonString = toJsonString();
        File file = new File(pathToFile);
        // FileOutputStream truncates an existing file. A write that fails part way is ignored and
        // may leave the file partly written.
        try (
                FileOutputStream outputStream = new FileOutputStream(file)
        ) {
            // This encodes with the platform default charset, the same one FileReader uses when
            // createFromFile reads it back.
            byte[] bytes = jsonString.getBytes();
            outputStream.write(bytes, 0, bytes.length);
        } catch (IOException ignore) {
        }
    }

    private final String pathToNewServices;
    private final int newServicesVersion;
    private final String md5;
    private final boolean forced;

    public String getPathToNewServices() {
        return pathToNewServices;
    }

    public int getNewServicesVersion() {
        return newServicesVersion;
    }

    public String getMd5() {
        return md5;
    }

    public boolean isForced() {
        return forced;
    }

    private GSUpdateInfo(Builder builder) {
        pathToNewServices = builder.pathToNewServices;
        newServicesVersion = builder.newServicesVersion;
        md5 = builder.md5;
        forced = builder.forced;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GSUpdateInfo that = (GSUpdateInfo) o;

        // Both strings are dereferenced here and in hashCode, so instances must be built with
        // non-null pathToNewServices and md5. The parse paths always supply them.
        if (newServicesVersion != that.newServicesVersion) return false;
        if (forced != that.forced) return false;
        if (!pathToNewServices.equals(that.pathToNewServices)) return false;
        return md5.equals(that.md5);
    }

    @Override
    public int hashCode() {
        // This uses the same four fields as equals, so equal instances hash equally.
        int result = pathToNewServices.hashCode();
        result = 31 * result + newServicesVersion;
        result = 31 * result + md5.hashCode();
        result = 31 * result + (forced ? 1 : 0);
        return result;
    }

    /**
     * Fields that are not set keep Java defaults: null strings, version 0 and forced false.
     */
    public static final class Builder {
        private String pathToNewServices;
        private int newServicesVersion;
        private String md5;
        private boolean forced;

        public Builder pathToNewServices(String val) {
            pathToNewServices = val;
            return this;
        }

        public Builder newServicesVersion(int val) {
            newServicesVersion = val;
            return this;
        }

        public Builder md5(String val) {
            md5 = val;
            return this;
        }

        public Builder forced(boolean val) {
            forced = val;
            return this;
        }

        public GSUpdateInfo build() {
            return new GSUpdateInfo(this);
        }
    }
}

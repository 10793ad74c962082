/*
 * Holds one update record (package id, APK path, version code, md5) that can be read from and
 * written to a JSON file. createFromFile reads the file line by line into one string and passes it
 * to createFromJson, while toJsonString and saveToFile write the same four keys, so a saved record
 * reads back as an equal object. Errors are swallowed: a null or empty path or an unreadable file
 * gives null, whereas unparsable JSON still gives an object with empty strings and version code 0.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManagerUpdateInfo {

    private static final String JSON_PACKAGE_ID = "package_id";
    private static final String JSON_PATH_TO_APK = "path_to_apk";
    private static final String JSON_VERSION_CODE = "version_code";
    private static final String JSON_MD5 = "md5";

    private final String packageId;
    private final String pathToApk;
    private final int versionCode;
    private final String md5;

    public static AppManagerUpdateInfo createFromFile(String filePath) {
        // A null or empty path returns null without touching the filesystem.
        if (filePath == null || filePath.isEmpty()) return null;

        return createFromFile(new File(filePath));
    }

    public static AppManagerUpdateInfo createFromFile(File file) {
        if (file == null) return null;

        AppManagerUpdateInfo result = null;

        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);

            BufferedReader bufferedReader = new BufferedReader(fileReader);
            try {
                String str;
                StringBuilder buf = new StringBuilder();
                // readLine strips line terminators, so the lines are joined with nothing between
                // them; between JSON tokens this only removes whitespace.
                while ((str = bufferedReader.readLine()) != null) {
                    buf.append(str);
                }

                String jsonString = buf.toString();
                result = AppManagerUpdateInfo.createFromJson(jsonString);

            } finally {
                // Closing the BufferedReader also closes the underlying FileReader.
                bufferedReader.close();
            }

        } catch (IOException ignored) {
        } finally {
            if (fileReader != null) try {
                fileReader.close();
            } catch (IOException ignored) {
            }
        }

        return result;
    }

    public static AppManagerUpdateInfo createFromJson(String jsonString) {
        String packageId = "";
        String pathToApk = "";
        int versionCode = 0;
        String md5 = "";

        try {
            // Any missing key or wrong type throws, and the catch resets every field, so a partial
            // read never survives: JSON with package_id and path_to_apk but no md5 yields
            // all-empty fields, not a mix.
            JSONObject jsonObject = new JSONObject(jsonString);
            packageId = jsonObject.getString(JSON_PACKAGE_ID);
            pathToApk = jsonObject.getString(JSON_PATH_TO_APK);
            versionCode = jsonObject.getInt(JSON_VERSION_CODE);
            md5 = jsonObject.getString(JSON_MD5);
        } catch (JSONException | NullPointerException ignored) {
            packageId = "";
            pathToApk = "";
            versionCode = 0;
            md5 = "";
        }

        // A non-null object is returned even for bad input; failure shows only as empty fields and
        // version code 0.
        return new Builder()
                .packageId(packageId)
                .pathToApk(pathToApk)
                .versionCode(versionCode)
                .md5(md5)
                .build();
    }

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(JSON_PACKAGE_ID, packageId);
            jsonObject.put(JSON_PATH_TO_APK, pathToApk);
            jsonObject.put(JSON_VERSION_CODE, versionCode);
            jsonObject.put(JSON_MD5, md5);
        } catch (JSONException e) {
            // On failure the empty string is returned, which saveToFile would then write as an
            // empty file.
            return "";
        }

        return jsonObject.toString();
    }

    public void saveToFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) return;

        String jsonString = toJsonString();

        File file = new File(filePath);
        try {

            // Opening the stream truncates an existing file, so the previous record is replaced;
            // an IOException is swallowed and leaves no signal to the caller.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                // getBytes uses the platform default charset, the same one FileReader uses when
                // the file is read back on the same device.
                byte[] buffer = jsonString.getBytes();
                fileOutputStream.write(buffer, 0, buffer.length);
            } finally {
                fileOutputStream.close();
            }

        } catch (IOException ignored) {
        }
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPathToApk() {
        return pathToApk;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getMd5() {
        return md5;
    }

    private AppManagerUpdateInfo(Builder builder) {
        packageId = builder.packageId;
        pathToApk = builder.pathToApk;
        versionCode = builder.versionCode;
        md5 = builder.md5;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppManagerUpdateInfo that = (AppManagerUpdateInfo) o;

        // packageId takes no part in equals or hashCode, so two records that differ only in
        // package id compare equal.
        if (versionCode != that.versionCode) return false;
        if (!pathToApk.equals(that.pathToApk)) return false;
        return md5.equals(that.md5);
    }

    @Override
    public int hashCode() {
        // The hash combines the same three fields that equals compares, keeping the two
        // consistent.
        int result = pathToApk.hashCode();
        result = 31 * result + versionCode;
        result = 31 * result + md5.hashCode();
        return result;
    }

    public static final class Builder {
        private String packageId;
        private String pathToApk;
        private int versionCode;
        private String md5;

        public Builder packageId(String val) {
            packageId = val;
            return this;
        }

        public Builder pathToApk(String val) {
            pathToApk = val;
            return this;
        }

        public Builder versionCode(int val) {
            versionCode = val;
            return this;
        }

        public Builder md5(String val) {
            md5 = val;
            return this;
        }

        public AppManagerUpdateInfo build() {
            return new AppManagerUpdateInfo(this);
        }
    }
}

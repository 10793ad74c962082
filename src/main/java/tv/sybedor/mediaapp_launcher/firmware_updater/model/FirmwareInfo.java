/*
 * Reads, writes and checks a JSON record of seven firmware fields: version, file, MD5, method, a
 * forced flag and two MAC filter file names. createFromFile reads a whole file into one string and
 * passes it to createFromJson, which builds the object through the setters. saveToFile writes
 * toJsonString's output under the same keys, so a saved record can be read back. Any read or parse
 * failure yields the default object (version -1, empty strings, not forced), which isValid
 * rejects. deleteSavedData removes the stored file.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareInfo {

    private int firmwareVersion;
    private String firmwareFile;
    private String firmwareMd5;
    private String method;
    private String ethMacFilterFile;
    private String wifiMacFilterFile;
    private boolean forced;

    private static final String JSON_FIRMWARE_VERSION = "firmware_version";
    private static final String JSON_FIRMWARE_FILE = "firmware_file";
    private static final String JSON_FIRMWARE_FILE_MD5 = "firmware_file_md5";
    private static final String JSON_METHOD = "method";
    private static final String JSON_ETH_MAC_FILTER_FILE = "eth_mac_filter_file";
    private static final String JSON_WIFI_MAC_FILTER_FILE = "wifi_mac_filter_file";
    private static final String JSON_FORCED = "forced";

    /**
     * These defaults match the fallback values in createFromJson. A missing file, an unreadable
     * one and bad JSON therefore all produce objects that are equal to a freshly built one.
     */
    public FirmwareInfo() {
        this.firmwareVersion = -1;
        this.firmwareFile = "";
        this.firmwareMd5 = "";
        this.method = "";
        this.ethMacFilterFile = "";
        this.wifiMacFilterFile = "";
        this.forced = false;
    }

    /**
     * All seven keys are required. A get call throws JSONException when a key is missing or its
     * value cannot be converted. Every field then falls back to its default, including fields
     * already read. For example, a record with a good version and file but no wifi_mac_filter_file
     * key gives version -1, not a partly filled object.
     */
    private static FirmwareInfo createFromJson(String jsonStr) {
        int firmwareVersion;
        String firmwareFile;
        String firmwareMd5;
        String method;
        boolean forced;
        String ethMacFilterFile;
        String wifiMacFilterFile;
        try {
            JSONObject jObj = new JSONObject(jsonStr);
            firmwareVersion = jObj.getInt(JSON_FIRMWARE_VERSION);
            firmwareFile = jObj.getString(JSON_FIRMWARE_FILE);
            firmwareMd5 = jObj.getString(JSON_FIRMWARE_FILE_MD5);
            method = jObj.getString(JSON_METHOD);
            forced = jObj.getBoolean(JSON_FORCED);
            ethMacFilterFile = jObj.getString(JSON_ETH_MAC_FILTER_FILE);
            wifiMacFilterFile = jObj.getString(JSON_WIFI_MAC_FILTER_FILE);
        } catch (JSONException | NullPointerException ex) {
            ethMacFilterFile = wifiMacFilterFile = firmwareFile = firmwareMd5 = method = "";
            firmwareVersion = -1;
            forced = false;
        }
        FirmwareInfo firmwareInfo = new FirmwareInfo();
        firmwareInfo.setFirmwareVersion(firmwareVersion);
        firmwareInfo.setFirmwareFile(firmwareFile);
        firmwareInfo.setFirmwareMd5(firmwareMd5);
        firmwareInfo.setMethod(method);
        firmwareInfo.setForced(forced);
        firmwareInfo.setEthMacFilterFile(ethMacFilterFile);
        firmwareInfo.setWifiMacFilterFile(wifiMacFilterFile);
        return firmwareInfo;
    }

    /**
     * Returns defaults for a null, empty or nonexistent name. Otherwise the file's lines are
     * joined without their line breaks and parsed. An IOException while opening, reading or
     * closing is swallowed, and the defaults are returned.
     */
    public static FirmwareInfo createFromFile(String fileName) {
        FirmwareInfo firmwareInfo = new FirmwareInfo();
        if (fileName == null || fileName.isEmpty()) {
            return firmwareInfo;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            return firmwareInfo;
        }
        try {
            FileReader fileReader = new FileReader(file);
            try {
                BufferedReader reader = new BufferedReader(fileReader);
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    firmwareInfo = createFromJson(stringBuilder.toString());
                } finally {
                    reader.close();
                    if (fileReader != null) {
                        fileReader.close();
                    }
                }
            } catch (Throwable t) {
                // After a failure in reading or closing, the file reader is closed again quietly
                // and the failure is rethrown. Only an IOException is then swallowed by the outer
                // catch; other exceptions reach the caller.
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (Throwable t2) {
                    }
                }
                throw t;
            }
        } catch (IOException e) {
        }
        return firmwareInfo;
    }

    /**
     * Widens the int field to long; the setter still takes only an int.
     */
    public long firmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String firmwareFile() {
        return firmwareFile;
    }

    public void setFirmwareFile(String firmwareFile) {
        this.firmwareFile = firmwareFile;
    }

    public String firmwareMd5() {
        return firmwareMd5;
    }

    public void setFirmwareMd5(String firmwareMd5) {
        this.firmwareMd5 = firmwareMd5;
    }

    public String method() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public String getEthMacFilterFile() {
        return ethMacFilterFile;
    }

    public void setEthMacFilterFile(String ethMacFilterFile) {
        this.ethMacFilterFile = ethMacFilterFile;
    }

    public String getWifiMacFilterFile() {
        return wifiMacFilterFile;
    }

    public void setWifiMacFilterFile(String wifiMacFilterFile) {
        this.wifiMacFilterFile = wifiMacFilterFile;
    }

    /**
     * Only version, file, MD5 and method are checked, so forced and both MAC filter names may be
     * anything. For example, version 0 or an empty MD5 returns false. The three strings must be
     * non-null, as the constructor and parser leave them.
     */
    public boolean isValid() {
        if (firmwareVersion <= 0 ||
                firmwareFile.isEmpty() ||
                firmwareMd5.isEmpty() ||
                method.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same keys createFromJson reads, so the output round-trips. If a put throws
     * JSONException, the result is an empty string; saveToFile would then write an empty file,
     * which later reads back as defaults.
     */
    public String toJsonString() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(JSON_FIRMWARE_VERSION, firmwareVersion);
            jObj.put(JSON_FIRMWARE_FILE, firmwareFile);
            jObj.put(JSON_FIRMWARE_FILE_MD5, firmwareMd5);
            jObj.put(JSON_METHOD, method);
            jObj.put(JSON_FORCED, forced);
            jObj.put(JSON_ETH_MAC_FILTER_FILE, ethMacFilterFile);
            jObj.put(JSON_WIFI_MAC_FILTER_FILE, wifiMacFilterFile);
        } catch (JSONException jex) {
            return "";
        }
        return jObj.toString();
    }

    /**
     * Overwrites the file with the JSON text encoded in the platform default charset. A null or
     * empty name is ignored and an IOException is swallowed, so the caller cannot tell whether the
     * save worked.
     */
    public void saveToFile(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return;
        }
        String text = toJsonString();
        File file = new File(fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                byte[] buffer = text.getBytes();
                fos.write(buffer, 0, buffer.length);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Removes the file that saveToFile writes; the result of delete is ignored.
     */
    public static void deleteSavedData(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return;
        }
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public String toString() {
        return "FirmwareInfo{" +
                "firmwareVersion=" + firmwareVersion +
                ", firmwareFile='" + firmwareFile + '\'' +
                ", firmwareMd5='" + firmwareMd5 + '\'' +
                ", method='" + method + '\'' +
                ", ethMacFilterFile='" + ethMacFilterFile + '\'' +
                ", wifiMacFilterFile='" + wifiMacFilterFile + '\'' +
                ", forced=" + forced +
                '}';
    }

    /**
     * Compares all seven fields. The three required strings are compared without null checks,
     * while the two MAC filter names allow null on either side.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FirmwareInfo that = (FirmwareInfo) o;

        if (firmwareVersion != that.firmwareVersion) return false;
        if (forced != that.forced) return false;
        if (!firmwareFile.equals(that.firmwareFile)) return false;
        if (!firmwareMd5.equals(that.firmwareMd5)) return false;
        if (!method.equals(that.method)) return false;
        if (ethMacFilterFile != null ? !ethMacFilterFile.equals(that.ethMacFilterFile) : that.ethMacFilterFile != null)
            return false;
        return wifiMacFilterFile != null ? wifiMacFilterFile.equals(that.wifiMacFilterFile) : that.wifiMacFilterFile == null;
    }

    /**
     * Hashes the same seven fields as equals, so equal objects get equal hashes; forced adds 1 or
     * 0.
     */
    @Override
    public int hashCode() {
        int result = firmwareVersion;
        result = 31 * result + firmwareFile.hashCode();
        result = 31 * result + firmwareMd5.hashCode();
        result = 31 * result + method.hashCode();
        result = 31 * result + (ethMacFilterFile != null ? ethMacFilterFile.hashCode() : 0);
        result = 31 * result + (wifiMacFilterFile != null ? wifiMacFilterFile.hashCode() : 0);
        result = 31 * result + (forced ? 1 : 0);
        return result;
    }

}

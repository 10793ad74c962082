/*
 * Value holder for one parsed update entry: target package, APK location, version code, checksum,
 * delete flag, two MAC filter file names and two optional version lists. Instances are created
 * only through the nested Builder, whose setters collect values that the private constructor then
 * copies field by field. The arrays are stored and returned by reference, so changing an array
 * after build() or through a getter changes the item.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import java.util.Arrays;

public class AppManagerUpdateItem {

    /**
     * When built by AppManagerUpdateFileParser, null means the key was absent, as opposed to an
     * empty array for [].
     */
    private final int[] firmwareVersions;
    private final int[] fromVersions;
    private final String packageId;
    private final String pathToApk;
    /**
     * 0 when the parsed entry omitted version_code.
     */
    private final int versionCode;
    private final String md5;
    /**
     * When true, the parser keeps the entry even if pathToApk and md5 are empty.
     */
    private final boolean deleteFromDevice;
    private final String ethMacFilterFile;
    private final String wifiMacFilterFile;

    public int[] getFirmwareVersions() {
        return firmwareVersions;
    }

    public int[] getFromVersions() {
        return fromVersions;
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

    public String getEthMacFilterFile() {
        return ethMacFilterFile;
    }

    public String getWifiMacFilterFile() {
        return wifiMacFilterFile;
    }

    public boolean isDeleteFromDevice() {
        return deleteFromDevice;
    }

    private AppManagerUpdateItem(Builder builder) {
        firmwareVersions = builder.firmwareVersions;
        fromVersions = builder.fromVersions;
        packageId = builder.packageId;
        pathToApk = builder.pathToApk;
        versionCode = builder.versionCode;
        md5 = builder.md5;
        ethMacFilterFile = builder.ethMacFilterFile;
        wifiMacFilterFile = builder.wifiMacFilterFile;
        deleteFromDevice = builder.deleteFromDevice;
    }

    @Override
    public String toString() {
        // Arrays go through Arrays.toString, which prints "null" for a list that was never set.
        return "AppManagerUpdateItem{" +
                "firmwareVersions=" + Arrays.toString(firmwareVersions) +
                ", fromVersions=" + Arrays.toString(fromVersions) +
                ", packageId='" + packageId + '\'' +
                ", pathToApk='" + pathToApk + '\'' +
                ", versionCode='" + versionCode + '\'' +
                ", md5='" + md5 + '\'' +
                ", ethMacFilterFile='" + ethMacFilterFile + '\'' +
                ", wifiMacFilterFile='" + wifiMacFilterFile + '\'' +
                ", deleteFromDevice=" + deleteFromDevice +
                '}';
    }

    /**
     * Fields start as null, 0 and false, so any setter that is not called leaves that default in
     * the built item.
     */
    public static final class Builder {
        private int[] firmwareVersions;
        private int[] fromVersions;
        private String packageId;
        private String pathToApk;
        private int versionCode;
        private String md5;
        private String ethMacFilterFile;
        private String wifiMacFilterFile;
        private boolean deleteFromDevice;

        public Builder firmwareVersions(int[] val) {
            firmwareVersions = val;
            return this;
        }

        public Builder fromVersions(int[] val) {
            fromVersions = val;
            return this;
        }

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

        public Builder ethMacFilterFile(String val) {
            ethMacFilterFile = val;
            return this;
        }

        public Builder wifiMacFilterFile(String val) {
            wifiMacFilterFile = val;
            return this;
        }

        public Builder deleteFromDevice(boolean val) {
            deleteFromDevice = val;
            return this;
        }

        /**
         * Each build() creates a new item that shares the array references the builder holds.
         */
        public AppManagerUpdateItem build() {
            return new AppManagerUpdateItem(this);
        }
    }
}

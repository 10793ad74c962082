package tv.sybedor.mediaapp_launcher.googleserv_updater;

import java.util.Arrays;

/**
 * This class keeps particular item of a list of updates.
 * The item can describes which device we can update:
 * a) model is the name of device model
 * b) firmwareVersions is a list of firmware version to be passed to be allowed to update
 * c) fromVersions is a list of Google Play Services version that can be updated by this item
 * d) pathToNewServices is the link to download file with new Google Play Services
 * e) newServicesVersion is the version of Google Play Services after update
 * f) md5 is the check sum of the file to download
 * g) forced tells whether the update should be installed forcefully
 */
public class GSUpdateItem {
    private final String model;
    private final int[] firmwareVersions;
    private final int[] fromVersions;
    private final String pathToNewServices;
    private final int newServicesVersion;
    private final String md5;
    private final boolean forced;

    public String getModel() {
        return model;
    }

    public int[] getFirmwareVersions() {
        return firmwareVersions;
    }

    public int[] getFromVersions() {
        return fromVersions;
    }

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

    private GSUpdateItem(Builder builder) {
        model = builder.model;
        firmwareVersions = builder.firmwareVersions;
        fromVersions = builder.fromVersions;
        pathToNewServices = builder.pathToNewServices;
        newServicesVersion = builder.newServicesVersion;
        md5 = builder.md5;
        forced = builder.forced;
    }

    @Override
    public String toString() {
        return "GSUpdateItem{" +
                "model='" + model + '\'' +
                ", firmwareVersions=" + Arrays.toString(firmwareVersions) +
                ", fromVersions=" + Arrays.toString(fromVersions) +
                ", pathToNewServices='" + pathToNewServices + '\'' +
                ", newServicesVersion='" + newServicesVersion + '\'' +
                ", md5='" + md5 + '\'' +
                ", forced=" + forced +
                '}';
    }

    public static final class Builder {
        private String model;
        private int[] firmwareVersions;
        private int[] fromVersions;
        private String pathToNewServices;
        private int newServicesVersion;
        private String md5;
        private boolean forced;

        public Builder model(String val) {
            model = val;
            return this;
        }

        public Builder firmwareVersions(int[] val) {
            firmwareVersions = val;
            return this;
        }

        public Builder fromVersions(int[] val) {
            fromVersions = val;
            return this;
        }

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

        public GSUpdateItem build() {
            return new GSUpdateItem(this);
        }
    }
}

/*
 * Immutable record describing one firmware update rule: which device model and source firmware
 * version it applies to, the target version and its file with an MD5, MAC filter file names, a
 * rollout fraction, an update method and a forced flag. Instances are made only through the nested
 * Builder, whose setters turn null strings into "" and null versions into 0; the private
 * constructor copies every builder field once. Equality and hashing look only at branded model,
 * model, source version and launcher key, so items that differ only in target or file count as the
 * same.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.model;

public class FirmwareUpdateItem {

    /**
     * Every field is final and set once from the builder, and none has a setter, so an item cannot
     * change after build().
     */
    private final String brandedModel;
    private final String model;
    private final int fromFirmwareVersion;
    private final String launcherKey;
    private final String ethMacFilterFile;
    private final String wifiMacFilterFile;
    private final int toFirmwareVersion;
    private final String firmwareFilePath;
    private final String firmwareFileMd5;
    /**
     * Holds whatever float the builder was given; nothing here checks its range, and it is 0 when
     * the builder setter was never called.
     */
    private final float fractionOfUsers;
    private final String updateMethod;
    private final boolean forced;

    private FirmwareUpdateItem(Builder builder) {
        this.brandedModel = builder.brandedModel;
        this.model = builder.model;
        this.fromFirmwareVersion = builder.fromFirmwareVersion;
        this.launcherKey = builder.launcherKey;
        this.ethMacFilterFile = builder.ethMacFilterFile;
        this.wifiMacFilterFile = builder.wifiMacFilterFile;
        this.toFirmwareVersion = builder.toFirmwareVersion;
        this.firmwareFilePath = builder.firmwareFilePath;
        this.firmwareFileMd5 = builder.firmwareFileMd5;
        this.fractionOfUsers = builder.fractionOfUsers;
        this.updateMethod = builder.updateMethod;
        this.forced = builder.forced;
    }

    public String getBrandedModel() {
        return brandedModel;
    }

    public String getModel() {
        return model;
    }

    public int getFromFirmwareVersion() {
        return fromFirmwareVersion;
    }

    public String getLauncherKey() {
        return launcherKey;
    }

    public String getEthMacFilterFile() {
        return ethMacFilterFile;
    }

    public String getWifiMacFilterFile() {
        return wifiMacFilterFile;
    }

    public int getToFirmwareVersion() {
        return toFirmwareVersion;
    }

    public String getFirmwareFilePath() {
        return firmwareFilePath;
    }

    public String getFirmwareFileMd5() {
        return firmwareFileMd5;
    }

    public float getFractionOfUsers() {
        return fractionOfUsers;
    }

    public String getUpdateMethod() {
        return updateMethod;
    }

    public boolean isForced() {
        return forced;
    }

    @Override
    public String toString() {
        return "FirmwareUpdateItem{" +
                "brandedModel='" + brandedModel + '\'' +
                ", model='" + model + '\'' +
                ", fromFirmwareVersion=" + fromFirmwareVersion +
                ", launcherKey='" + launcherKey + '\'' +
                ", ethMacFilterFile='" + ethMacFilterFile + '\'' +
                ", wifiMacFilterFile='" + wifiMacFilterFile + '\'' +
                ", toFirmwareVersion=" + toFirmwareVersion +
                ", firmwareFilePath='" + firmwareFilePath + '\'' +
                ", firmwareFileMd5='" + firmwareFileMd5 + '\'' +
                ", fractionOfUsers='" + fractionOfUsers + '\'' +
                ", updateMethod='" + updateMethod + '\'' +
                ", forced=" + forced +
                '}';
    }

    /**
     * Compares only the four key fields: two items with the same models, the same launcher key and
     * fromFirmwareVersion 5, but targets 6 and 7, are equal, so a HashSet keeps only the first.
     * The three string fields must have been set on the builder, even to null, because an unset
     * one stays null and dereferencing it here throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FirmwareUpdateItem that = (FirmwareUpdateItem) o;

        // The int comparison runs first, so the string comparisons are skipped when versions
        // differ.
        if (fromFirmwareVersion != that.fromFirmwareVersion) return false;
        if (!brandedModel.equals(that.brandedModel)) return false;
        if (!model.equals(that.model)) return false;
        return launcherKey.equals(that.launcherKey);
    }

    /**
     * Combines the same four fields as equals, so equal items always hash alike; each step
     * multiplies the running value by 31 and adds the next field's hash, and int overflow simply
     * wraps. Like equals, it throws if any of the three strings was never set on the builder.
     */
    @Override
    public int hashCode() {
        int result = brandedModel.hashCode();
        result = 31 * result + model.hashCode();
        result = 31 * result + fromFirmwareVersion;
        result = 31 * result + launcherKey.hashCode();
        return result;
    }

    /**
     * Each setter stores its value and returns this so calls chain, and build() may be called
     * repeatedly, each time producing a new item from the current values.
     */
    public static class Builder {
        private String brandedModel;
        private String model;
        private int fromFirmwareVersion;
        private String launcherKey;
        private String ethMacFilterFile;
        private String wifiMacFilterFile;
        private int toFirmwareVersion;
        private String firmwareFilePath;
        private String firmwareFileMd5;
        private float fractionOfUsers;
        private String updateMethod;
        private boolean forced;

        public Builder() {
        }

        public Builder brandedModel(String brandedModel) {
            // Null becomes "", so getters and equals see a non-null string whenever this setter
            // ran.
            this.brandedModel = brandedModel == null ? "" : brandedModel;
            return this;
        }

        public Builder model(String model) {
            this.model = model == null ? "" : model;
            return this;
        }

        public Builder fromFirmwareVersion(Integer fromFirmwareVersion) {
            // The Integer parameter lets callers pass a missing version; null becomes 0 instead of
            // throwing on unboxing.
            this.fromFirmwareVersion = fromFirmwareVersion == null ? 0 : fromFirmwareVersion;
            return this;
        }

        public Builder launcherKey(String launcherKey) {
            this.launcherKey = launcherKey == null ? "" : launcherKey;
            return this;
        }

        public Builder ethMacFilterFile(String ethMacFilterFile) {
            this.ethMacFilterFile = ethMacFilterFile == null ? "" : ethMacFilterFile;
            return this;
        }

        public Builder wifiMacFilterFile(String wifiMacFilterFile) {
            this.wifiMacFilterFile = wifiMacFilterFile == null ? "" : wifiMacFilterFile;
            return this;
        }

        public Builder toFirmwareVersion(Integer toFirmwareVersion) {
            this.toFirmwareVersion = toFirmwareVersion == null ? 0 : toFirmwareVersion;
            return this;
        }

        public Builder firmwareFilePath(String firmwareFilePath) {
            this.firmwareFilePath = firmwareFilePath == null ? "" : firmwareFilePath;
            return this;        }

        public Builder firmwareFileMd5(String firmwareFileMd5) {
            this.firmwareFileMd5 = firmwareFileMd5 == null ? "" : firmwareFileMd5;
            return this;
        }

        public Builder updateMethod(String updateMethod) {
            this.updateMethod = updateMethod == null ? "" : updateMethod;
            return this;
        }

        public Builder forced(boolean forced) {
            this.forced = forced;
            return this;
        }

        /**
         * Stored unchecked and as a primitive, so unlike the string and version setters there is
         * no null case.
         */
        public Builder fractionOfUsers(float fractionOfUsers) {
            this.fractionOfUsers = fractionOfUsers;
            return this;
        }

        public FirmwareUpdateItem build() {
            return new FirmwareUpdateItem(this);
        }
    }
}

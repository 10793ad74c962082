package tv.sybedor.mediaapp_launcher.googleserv_updater;

/**
 * This class keeps information about GoogleService installed in the system:
 * a) googleServiceVersion is version code of GoogleService app
 * b) firmwareVersion is a version of firmware of the device
 * c) model is the name of the device model
 */
public class GSLocalInfo {
    private final int googleServiceVersion;
    private final int firmwareVersion;
    private final String model;

    private GSLocalInfo(Builder builder) {
        googleServiceVersion = builder.googleServiceVersion;
        firmwareVersion = builder.firmwareVersion;
        model = builder.model;
    }

    public int getGoogleServiceVersion() {
        return googleServiceVersion;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getModel() {
        return model;
    }

    /**
     * Call it before using instance of this class to be sure that instance has correctly initialized values
     *
     * @return True if values seem to be correct. False if some of values are not initialized.
     */
    public boolean isValid(){
        if(model == null || model.isEmpty() ||
                firmwareVersion <= 0 ||
                googleServiceVersion <= 0){
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "GSLocalInfo{" +
                "googleServiceVersion=" + googleServiceVersion +
                ", firmwareVersion=" + firmwareVersion +
                ", model='" + model + '\'' +
                '}';
    }

    public static final class Builder {
        private int googleServiceVersion;
        private int firmwareVersion;
        private String model;

        public Builder googleServiceVersion(int val) {
            googleServiceVersion = val;
            return this;
        }

        public Builder firmwareVersion(int val) {
            firmwareVersion = val;
            return this;
        }

        public Builder model(String val) {
            model = val;
            return this;
        }

        public GSLocalInfo build() {
            return new GSLocalInfo(this);
        }
    }
}

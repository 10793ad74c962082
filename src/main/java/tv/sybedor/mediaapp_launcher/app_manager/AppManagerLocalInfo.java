/*
 * Captures a snapshot of the device: a firmware version number, a model string and the list of
 * installed applications, assembled through the nested Builder. Firmware version and model are
 * copied from the builder, while the installed list is fetched once in the private constructor by
 * passing the builder's context to InstalledApplicationsList.listAll with a true flag.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import android.content.Context;

import java.util.List;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class AppManagerLocalInfo {

    private final int firmwareVersion;
    private final String model;
    private final List<InstalledApplication> installedApplications;

    private AppManagerLocalInfo(Builder builder) {
        firmwareVersion = builder.firmwareVersion;
        model = builder.model;
        // The list is read at construction, so apps installed or removed afterwards are not
        // reflected in this object.
        installedApplications = InstalledApplicationsList.listAll(builder.context, true);
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getModel() {
        return model;
    }

    public List<InstalledApplication> getInstalledApplications() {
        return installedApplications;
    }

    @Override
    public String toString() {
        return "AppManagerLocalInfo{" +
                ", firmwareVersion=" + firmwareVersion +
                ", model='" + model + '\'' +
                '}';
    }

    /**
     * Returns true unconditionally; no field is inspected.
     */
    public boolean isValid() {
        return true;
    }

    public static final class Builder {
        private Context context;
        private int firmwareVersion;
        private String model;

        public Builder context(Context val) {
            context = val;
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

        /**
         * Each call creates a new object and so queries the installed applications again.
         */
        public AppManagerLocalInfo build() {
            return new AppManagerLocalInfo(this);
        }
    }
}

/*
 * Describes one ADB check entry: a device model, the firmware versions it applies to, and the
 * names of the Ethernet and Wi-Fi MAC filter files. Instances come only from the nested Builder,
 * whose setters can be chained in any order before build() copies the four values into final
 * fields. Any value never set stays null.
 */
package tv.sybedor.mediaapp_launcher.adb_checker;

import java.util.Arrays;

/**
 * Класс информации о файле проверки состояния ADB. Для поиска используется модель устройства и версия прошивки.
 *
 */
public class ADBCheckItem {

    private final String model;
    /**
     * The array reference is stored as passed in, not copied, so later changes to the caller's
     * array show through getFirmwareVersions().
     */
    private final int[] firmwareVersions;
    private final String ethMacFilterFile;
    private final String wifiMacFilterFile;

    public String getModel() {
        return model;
    }

    public int[] getFirmwareVersions() {
        return firmwareVersions;
    }

    public String getEthMacFilterFile() {
        return ethMacFilterFile;
    }

    public String getWifiMacFilterFile() {
        return wifiMacFilterFile;
    }

    /**
     * Private, so Builder.build() is the only way to create an item.
     */
    private ADBCheckItem(Builder builder) {
        model = builder.model;
        firmwareVersions = builder.firmwareVersions;
        ethMacFilterFile = builder.ethMacFilterFile;
        wifiMacFilterFile = builder.wifiMacFilterFile;
    }

    @Override
    public String toString() {
        return "ADBCheckItem{" +
                "model='" + model + "'" +
                "ethMacFilterFile='" + ethMacFilterFile + "'" +
                "wifiMacFilterFile='" + wifiMacFilterFile + "'" +
                ", firmwareVersions=" + Arrays.toString(firmwareVersions) +
                '}';
    }

    public final static class Builder {
        private String model;
        private int[] firmwareVersions;
        private String ethMacFilterFile;
        private String wifiMacFilterFile;

        public Builder() {}

        public Builder model(String val) {
            model = val;
            return this;
        }

        public Builder firmwareVersions(int[] val) {
            firmwareVersions = val;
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

        /**
         * Each call makes a new item from the builder's current values, so one builder can produce
         * several items, which all share its firmware array reference.
         */
        public ADBCheckItem build() {
            return new ADBCheckItem(this);
        }
    }
}

/*
 * Decides whether the device passes MAC filtering by checking an Ethernet and a Wi-Fi MAC against
 * filter files fetched from a server. The Builder collects every setting, and build() copies them
 * into immutable fields. check() turns each configured file name into a URL under baseUrl and runs
 * a MacFilter for that interface with its MAC. It passes when any enabled filter passes, and also
 * when no filter file is configured. check() logs through the logger on every path, so a logger
 * must be set before it is called.
 */
package tv.sybedor.mediaapp_launcher.common;

public class MacChecker {
    private final MacFilterLoader loader;
    private final LogCallback logger;

    private final String baseUrl;
    private final String ethMacFilterFile;
    private final String wifiMacFilterFile;
    private final String ethMac;
    private final String wifiMac;

    private MacChecker(Builder builder) {
        this.loader = builder.loader;
        this.logger = builder.logger;
        this.baseUrl = builder.baseUrl;
        this.ethMacFilterFile = builder.ethMacFilterFile;
        this.wifiMacFilterFile = builder.wifiMacFilterFile;
        this.ethMac = builder.ethMac;
        this.wifiMac = builder.wifiMac;
    }

    public boolean check() {
        // A filter counts as enabled only when its file name is non-null and non-empty, so ""
        // turns that check off just like null.
        boolean isEthMacCheckEnabled = (ethMacFilterFile != null && !ethMacFilterFile.isEmpty());
        boolean isWifiMacCheckEnabled = (wifiMacFilterFile != null && !wifiMacFilterFile.isEmpty());

        // With no filter file configured, the check passes without any loading.
        if (!isEthMacCheckEnabled && !isWifiMacCheckEnabled) {
            logger.onLog("there aren't mac filter files");
            return true;
        }

        // This defaults to true, but the logged value and the final result AND it with the enabled
        // flag, so a disabled filter can never contribute a pass.
        boolean ethMacCheckResult = true;
        if (isEthMacCheckEnabled) {
            String ethMacFilterFileUrl = baseUrl + "/" + ethMacFilterFile;
            MacFilter ethMacFilter = new MacFilter(loader, ethMacFilterFileUrl, this.ethMac, logger);
            ethMacCheckResult = ethMacFilter.check();
        }

        logger.onLog("ethMacCheck: " + (isEthMacCheckEnabled && ethMacCheckResult));

        boolean wifiMacCheckResult = true;
        // This runs even when the Ethernet filter already passed, so both enabled filters are
        // always loaded and logged.
        if (isWifiMacCheckEnabled) {
            String wifiMacFilterFileUrl = baseUrl + "/" + wifiMacFilterFile;
            MacFilter wifiMacFilter = new MacFilter(loader, wifiMacFilterFileUrl, this.wifiMac, logger);
            wifiMacCheckResult = wifiMacFilter.check();
        }

        logger.onLog("wifiMacCheck: " + (isWifiMacCheckEnabled && wifiMacCheckResult));

        // For example, Ethernet enabled and failing with Wi-Fi enabled and passing gives true,
        // while Ethernet enabled and failing with Wi-Fi disabled gives false.
        boolean result = (isEthMacCheckEnabled && ethMacCheckResult) || (isWifiMacCheckEnabled && wifiMacCheckResult);
        logger.onLog("checker result: " + result);
        return result;
    }

    @Override
    public String toString() {
        return "MacChecker{" +
                "loader=" + loader +
                ", logger=" + logger +
                ", baseUrl='" + baseUrl + '\'' +
                ", ethMacFilterFile='" + ethMacFilterFile + '\'' +
                ", wifiMacFilterFile='" + wifiMacFilterFile + '\'' +
                ", ethMac='" + ethMac + '\'' +
                ", wifiMac='" + wifiMac + '\'' +
                '}';
    }


    /**
     * Fluent builder: setters may be called in any order and later calls overwrite earlier ones;
     * any unset field stays null.
     */
    public static final class Builder {
        private MacFilterLoader loader;
        private LogCallback logger;

        private String baseUrl;
        private String ethMacFilterFile;
        private String wifiMacFilterFile;
        private String ethMac;
        private String wifiMac;

        public Builder() {
        }

        public Builder loader(MacFilterLoader loader) {
            this.loader = loader;
            return this;
        }

        public Builder logger(LogCallback logger) {
            this.logger = logger;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder ethMacFilterFile(String ethMacFilterFile) {
            this.ethMacFilterFile = ethMacFilterFile;
            return this;
        }

        public Builder wifiMacFilterFile(String wifiMacFilterFile) {
            this.wifiMacFilterFile = wifiMacFilterFile;
            return this;
        }

        public Builder ethMac(String ethMac) {
            this.ethMac = ethMac;
            return this;
        }

        public Builder wifiMac(String wifiMac) {
            this.wifiMac = wifiMac;
            return this;
        }

        /**
         * No field is validated here, so a missing value only surfaces later when check() uses it.
         */
        public MacChecker build() {
            return new MacChecker(this);
        }
    }
}

/*
 * Decides whether this device's MAC address appears in a filter file that the loader delivers line
 * by line. The constructor normalizes the address and parses it to a number; check() then tests
 * each line as either an exact address or an inclusive "begin - end" range. An empty filter URL
 * lets every device pass, an unparseable address fails, and load errors are logged rather than
 * thrown.
 */
package tv.sybedor.mediaapp_launcher.common;

import java.io.IOException;
import java.math.BigInteger;

public class MacFilter {
    private final MacFilterLoader loader;
    private final String macFilterFileUrl;

    private final LogCallback logger;

    private final String macAdrStr;
    private final BigInteger macAdrInt;

    public MacFilter(MacFilterLoader loader,
                     String macFilterFileUrl,
                     String macAdr,
                     LogCallback logger) {
        this.loader = loader;
        this.macFilterFileUrl = macFilterFileUrl;
        this.logger = logger;

        // Lowercases and turns dashes into colons, so " AA-BB-CC-DD-EE-FF " becomes
        // "aa:bb:cc:dd:ee:ff".
        this.macAdrStr = macAdr.trim().toLowerCase().replace("-", ":");
        // Null when the address is not six two-character hex groups.
        this.macAdrInt = parseMacAddressAsBigInt(macAdrStr);
    }

    public boolean check() {
        if (macFilterFileUrl == null || macFilterFileUrl.isEmpty()) {
            return true;
        }

        if (macAdrStr == null || macAdrStr.isEmpty() || macAdrInt == null) {
            return false;
        }

        // A holder object is needed because the anonymous callback can only capture effectively
        // final locals, but it may change their fields.
        Result result = new Result();
        try {
            loader.loadMacFilterFile(macFilterFileUrl, new MacFilterLoader.LoadedLineCallback() {
                @Override
                public boolean onLineLoad(String line) {
                    if (checkMacAddress(line, macAdrStr, macAdrInt)) {
                        result.hasMacAddress = true;
                        return true;
                    }
                    return false;
                }
            });
        } catch (IOException | IllegalArgumentException e) {
            // A match seen before the failure still counts, because the flag was already set.
            logger.onLog("can't load mac filter file: " + e);
        }

        return result.hasMacAddress;
    }

    public boolean checkMacAddress(String line, String macAdrStr, BigInteger macAdrInt) {
        if (line == null || line.isEmpty() || macAdrStr == null || macAdrInt == null) {
            return false;
        }

        line = line.trim().toLowerCase();

        // a line holds either a single address or a range "begin - end"
        String macAdrRange[] = line.split("(\\s+)(-)(\\s+)");
        if (macAdrRange.length == 2) {
            BigInteger rangeBeg = parseMacAddressAsBigInt(macAdrRange[0]);
            BigInteger rangeEnd = parseMacAddressAsBigInt(macAdrRange[1]);

            // Both bounds are inclusive, so the range 00:00:00:00:00:10 - 00:00:00:00:00:20
            // contains ...:15, since 0x10 ≤ 0x15 ≤ 0x20.
            return rangeBeg != null
                    && rangeEnd != null
                    && rangeBeg.compareTo(macAdrInt) <= 0 && rangeEnd.compareTo(macAdrInt) >= 0;
        } else {
            // A single address matches by string, after dashes become colons.
            return macAdrStr.equals(line.replace("-", ":"));
        }
    }

    /**
     * Accepts six groups separated all by colons or all by dashes; mixed separators give null.
     */
    public BigInteger parseMacAddressAsBigInt(String macAddressStr) {
        if (macAddressStr == null || macAddressStr.isEmpty()) {
            return null;
        }

        String macAdrParts[] = macAddressStr.split(":");
        if (macAdrParts.length == 6) {
            if (!isMacPartsValid(macAdrParts)) {
                return null;
            }
            return toBigInt(macAddressStr.replace(":", ""));
        } else {
            macAdrParts = macAddressStr.split("-");
            if (macAdrParts.length == 6) {
                if (!isMacPartsValid(macAdrParts)) {
                    return null;
                }
                return toBigInt(macAddressStr.replace("-", ""));
            }
            return null;
        }
    }

    /**
     * Checks only group lengths; toBigInt rejects non-hex characters.
     */
    private boolean isMacPartsValid(String[] macAdrParts) {
        boolean result = true;
        for (String part : macAdrParts) {
            if (part.length() != 2) {
                result = false;
                break;
            }
        }
        return result;
    }

    private BigInteger toBigInt(String value) {
        try {
            return new BigInteger(value, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }


    private static class Result {
        boolean hasMacAddress = false;
    }
}

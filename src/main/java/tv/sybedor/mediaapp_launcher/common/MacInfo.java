/*
 * Reads the MAC addresses of the eth0 and wlan0 interfaces as strings. Each public getter first
 * reads the interface's sysfs address file and falls back to java.net.NetworkInterface when that
 * yields an empty string. Every failure is turned into an empty string, so callers get "" rather
 * than null or an exception. Logging is compiled in but gated by ENABLE_LOG.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class MacInfo {
    private final boolean ENABLE_LOG = false;
    private final String TAG = MacInfo.class.getName();


    public String getEthMacAddress() {
        String ethAddr = getMacFromSysfs("/sys/class/net/eth0/address");
        // Falls back to NetworkInterface when the sysfs file is missing, empty or unreadable.
        if (ethAddr.isEmpty()) {
            ethAddr = getMacFromNI("eth0");
        }
        return ethAddr;
    }

    public String getWifiMacAddress() {
        String wifiAddr = getMacFromSysfs("/sys/class/net/wlan0/address");
        if (wifiAddr.isEmpty()) {
            wifiAddr = getMacFromNI("wlan0");
        }
        return wifiAddr;
    }

    private String getWiFiMacFromProperty() {
        return getSystemProperty("ro.boot.wmac");
    }

    /**
     * Reflection is needed because android.os.SystemProperties is not part of the public SDK. Any
     * exception, such as the class being absent, or a null result gives "".
     */
    private String getSystemProperty(String property) {
        String result = "";
        try {
            result = (String) Class.forName("android.os.SystemProperties")
                    .getDeclaredMethod("get", new Class[] {String.class})
                    .invoke(null, new Object[] {property});
        } catch (Exception e) {
            result = "";
        }
        return result != null ? result : "";
    }

    private String getMacFromNI(String intfName) {
        if (ENABLE_LOG) Log.i(TAG, "trying MacFromNI by name: " + intfName);
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : all) {
                // Names are compared case-insensitively, and the first match decides the result.
                if (!intf.getName().equalsIgnoreCase(intfName)) {
                    continue;
                }
                byte[] mac = intf.getHardwareAddress();
                // An interface without a hardware address returns "" at once.
                if (mac == null) {
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte becomes two uppercase hex digits plus a colon, so bytes 0x0a and
                    // 0xff become "0A:FF:" before the trailing colon is removed.
                    buf.append(String.format("%02X:", aMac));
                }
                // The length check keeps deleteCharAt from failing on an empty address array.
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                if (ENABLE_LOG) Log.i(TAG, "Mac name = " + intfName +" , data = " + buf.toString());
                return buf.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private String getMacFromSysfs(String filePath) {
        if (ENABLE_LOG) Log.i(TAG, "trying MacFromSysfs: " + filePath);
        String result = "";
        File file = new File(filePath);
        if (!file.exists()) {
            if (ENABLE_LOG) Log.i(TAG, "file not exist: " + filePath);
            return "";
        }
        try {
            FileInputStream fis = new FileInputStream(file);

            try {
                // The file is read in a single call of up to 2048 bytes and trimmed to drop the
                // newline. An empty file makes read return -1, the String constructor throws, and
                // result stays "".
                byte[] buff = new byte[2048];
                int len = fis.read(buff);

                result = new String(buff, 0, len).trim();
            } catch (Throwable ex) {
                try {
                    fis.close();
                } catch (Throwable ee) {
                }

                throw ex;
            }

            fis.close();
        } catch (Exception e) {
        }
        // Dash separators become colons. Letter case is kept as read, whereas getMacFromNI always
        // emits uppercase.
        result = result.replace("-", ":");
        if (ENABLE_LOG) Log.i(TAG, "macAddr2 is: " + result);
        return result;
    }
}

/*
 * Reports IP, gateway and DNS addresses for Wi-Fi. The gateway and DNS values come from the
 * WifiManager DHCP info, with each int turned into a dotted string by formatAddress. The IP list
 * instead scans every network interface on the device.
 */
package tv.sybedor.mediaapp_launcher.network;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class WifiParameters implements IInetParameters {

    /**
     * Left null when the constructor is given a null context.
     */
    private WifiManager m_wifiManager;

    public WifiParameters(final Context context) {
        if (context == null) {
            return;
        }

        final Context applicationContext = context.getApplicationContext();
        this.m_wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public List<InetAddress> getIpAddresses() {
        final ArrayList<InetAddress> list = new ArrayList<>();
        try {
            // Walks all interfaces, not only Wi-Fi, and keeps every non-loopback IPv4 and IPv6
            // address. A SocketException ends the scan, and whatever addresses were collected
            // before it are returned.
            for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements();) {
                final NetworkInterface intf = en.nextElement();
                for (final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements();) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        list.add(inetAddress);
                    }
                }
            }
        } catch ( SocketException e1 ) {
            e1.printStackTrace();
        }

        return list;
    }

    @Override
    public String getGatewayAddress() {
        return formatAddress(m_wifiManager.getDhcpInfo().gateway);
    }

    @Override
    public String getDns1Address() {
        return formatAddress(m_wifiManager.getDhcpInfo().dns1);
    }

    @Override
    public String getDns2Address() {
        return formatAddress(m_wifiManager.getDhcpInfo().dns2);
    }

    private static String formatAddress(final int addr) {
        // On a little-endian device the bytes are reversed first so that the first octet ends up
        // in the high byte. For example, 0x0101A8C0 becomes 0xC0A80101, which prints as
        // 192.168.1.1.
        final int toSend = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(addr) : addr;
        // toByteArray gives four bytes only when the high byte is non-zero. A value of 0, such as
        // an unset gateway, gives one byte; getByAddress rejects that, so the method returns "".
        final byte[] bytes = BigInteger.valueOf(toSend).toByteArray();
        try {
            final InetAddress address = InetAddress.getByAddress(bytes);
            return address.getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}

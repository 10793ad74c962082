/*
 * Reports the IP addresses, default gateway and DNS servers of the network. From Android M on, it
 * reads the LinkProperties of whichever network ConnectivityManager reports as active. On older
 * versions it reads the dhcp.eth0 system properties instead. Each getter returns an empty string
 * or an empty list when the value is not available.
 */
package tv.sybedor.mediaapp_launcher.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.os.Build;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.SystemProperties;

public class EthernetParameters implements IInetParameters {

    private final ConnectivityManager m_connectivityManager;

    public EthernetParameters(final Context context) {
        this.m_connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public List<InetAddress> getIpAddresses() {
        List<InetAddress> list;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final LinkProperties linkProperties = getLinkProperties();
            // Each link address becomes one entry, so a link with both IPv4 and IPv6 addresses
            // yields several.
            final List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
            list = new ArrayList<>();
            for (final LinkAddress linkAddress : linkAddresses) {
                final InetAddress address = linkAddress.getAddress();
                list.add(address);
            }

            return list;
        }

        // deprecated variant for old Android version
        try {
            // This path yields at most one address. An unset property gives an empty list, and a
            // value that InetAddress rejects is caught and also gives an empty list.
            final String ipAddress = SystemProperties.read("dhcp.eth0.ipaddress", "");
            if (ipAddress.isEmpty()) {
                return new ArrayList<>();
            }
            return Collections.singletonList(InetAddress.getByName(ipAddress));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    @Override
    public String getGatewayAddress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final LinkProperties linkProperties = getLinkProperties();
            final List<RouteInfo> routes = linkProperties.getRoutes();
            for (final RouteInfo route : routes) {
                // The first default route found supplies the gateway. If there is no default
                // route, the result is an empty string.
                if (route.isDefaultRoute()) {
                    final InetAddress gateway = route.getGateway();
                    return gateway.getHostAddress();
                }
            }

            return "";
        }

        // deprecated variant for old Android version
        return SystemProperties.read("dhcp.eth0.gateway", "");
    }

    @Override
    public String getDns1Address() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final LinkProperties linkProperties = getLinkProperties();
            final List<InetAddress> dnsServers = linkProperties.getDnsServers();
            if (!dnsServers.isEmpty()) {
                // Takes the first server in list order. An empty list gives an empty string.
                return dnsServers.get(0).getHostAddress();
            }

            return "";
        }

        // deprecated variant for old Android version
        return SystemProperties.read("dhcp.eth0.dns1", "");
    }

    @Override
    public String getDns2Address() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final LinkProperties linkProperties = getLinkProperties();
            final List<InetAddress> dnsServers = linkProperties.getDnsServers();
            if (dnsServers.size() >= 2) {
                // Index 1 is the second server, so at least two entries are needed. With fewer,
                // the result is an empty string.
                return dnsServers.get(1).getHostAddress();
            }

            return "";
        }

        // deprecated variant for old Android version
        return SystemProperties.read("dhcp.eth0.dns2", "");
    }

    /**
     * getActiveNetwork exists only from API 23, which is why the getters call this only on the
     * Build.VERSION_CODES.M branch.
     */
    private LinkProperties getLinkProperties() {
        final Network network = m_connectivityManager.getActiveNetwork();
        return m_connectivityManager.getLinkProperties(network);
    }
}

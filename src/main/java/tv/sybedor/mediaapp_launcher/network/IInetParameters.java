/*
 * Contract for reading one network link's IP addresses, gateway and two DNS server addresses.
 */
package tv.sybedor.mediaapp_launcher.network;

import java.net.InetAddress;
import java.util.List;

public interface IInetParameters {
    List<InetAddress> getIpAddresses();
    String getGatewayAddress();
    String getDns1Address();
    String getDns2Address();
}

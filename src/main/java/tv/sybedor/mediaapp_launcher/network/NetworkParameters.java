/*
 * Immutable snapshot of one network state: the link type plus IP, gateway and two DNS strings.
 * Each string is replaced by "-" when it is null or empty, so readers never get a blank value. The
 * no-argument constructor gives the disconnected state with every address "-".
 */
package tv.sybedor.mediaapp_launcher.network;

public class NetworkParameters {
    private final ConnectionType connectionType;
    private final String ip;
    private final String gateway;
    private final String dns1;
    private final String dns2;

    public NetworkParameters() {
        this(ConnectionType.NONE, "-", "-", "-", "-");
    }

    public NetworkParameters(final ConnectionType connectionType,
                             final String ip,
                             final String gateway,
                             final String dns1,
                             final String dns2) {
        this.connectionType = connectionType;
        this.ip = validate(ip);
        this.gateway = validate(gateway);
        this.dns1 = validate(dns1);
        this.dns2 = validate(dns2);
    }

    public ConnectionType getConnectionType() { return connectionType; }

    public String getIp() {
        return ip;
    }

    public String getGateway() {
        return gateway;
    }

    public String getDns1() {
        return dns1;
    }

    public String getDns2() {
        return dns2;
    }

    /**
     * Only WIFI and ETHERNET count as connected; NONE and a null type both give false, because
     * equals is called on the constant.
     */
    public boolean isConnected() {
        return ConnectionType.WIFI.equals(connectionType)
                || ConnectionType.ETHERNET.equals(connectionType);
    }

    private String validate(final String s) {
        // Both null and "" become "-", while any other text, even whitespace, is kept as is.
        return s == null || s.isEmpty() ? "-" : s;
    }
}

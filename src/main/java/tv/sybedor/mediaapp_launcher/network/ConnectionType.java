/*
 * Kinds of network link a device can report, including no link.
 */
package tv.sybedor.mediaapp_launcher.network;

public enum ConnectionType {
    ETHERNET,
    WIFI,
    NONE
}

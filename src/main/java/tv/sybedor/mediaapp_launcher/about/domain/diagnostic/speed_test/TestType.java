/*
 * Names the three kinds of network check a speed test can run.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

public enum TestType {
    DNS_RESOLVE,
    TCP_CONNECT,
    DOWNLOAD_SPEED
}

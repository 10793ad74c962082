/*
 * Reports whether the active network is connected and of a given type, Ethernet or Wi-Fi, using
 * the connectivity service of the application context.
 */
package tv.sybedor.mediaapp_launcher.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionTypeInfo {
    private final ConnectivityManager connectivityManager;

    public ConnectionTypeInfo(final Context context) {
        this.connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isEthernetConnected() {
        return isConnected(ConnectivityManager.TYPE_ETHERNET);
    }

    public boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    private boolean isConnected(final int type) {
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network, when it is not connected, or when it has another
        // type, e.g. Wi-Fi active while Ethernet is asked for.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == type;
    }
}

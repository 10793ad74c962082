/*
 * Turns connectivity broadcasts into reactive streams of network state. A BehaviorSubject is
 * seeded with one UPDATE event at construction and gets another for each connectivity broadcast
 * received between register and unregister. Each new subscriber gets the latest event at once.
 * getNetworkParameters turns every event into a fresh lookup that runs on an IO thread and is
 * delivered one second later on the main thread. getConnectionStatus asks the ConnectivityManager
 * directly for each event. The lookup stores the chosen ethernet or Wi-Fi reader in a shared field
 * before reading addresses from it.
 */
package tv.sybedor.mediaapp_launcher.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NetworkStateObserver extends BroadcastReceiver {
    private final BehaviorSubject<Event> subj;
    private final ConnectivityManager connectivityManager;
    private final Context context;
    private final ConnectionTypeInfo connectionTypeInfo;

    /**
     * Written by the lookup just before getNetworkParameters(ConnectionType) reads it; when no
     * link is found it keeps the previous reader.
     */
    private IInetParameters iInetParameters;

    public NetworkStateObserver(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.connectionTypeInfo = new ConnectionTypeInfo(context);
        this.context = context;
        this.subj = BehaviorSubject.create();
        // The seed event gives the first subscribers a reading without waiting for any broadcast.
        this.subj.onNext(Event.UPDATE);
    }

    public void register(final Context context) {
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    public void unregister(final Context context) {
        // Android throws IllegalArgumentException if this receiver is not registered with the
        // given context.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Broadcasts without an action are ignored, so no event is emitted for them.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            subj.onNext(Event.UPDATE);
        }
    }

    public Observable<NetworkParameters> getNetworkParameters() {
        // flatMap starts a new lookup for each event without cancelling earlier ones still waiting
        // on their delay.
        return subj.flatMap((event) -> getWifiOrEthernetParameters());
    }

    public Observable<Boolean> getConnectionStatus() {
        return subj
                .map((event) -> {
                    // No scheduler is set, so this query runs on the thread that emits the event
                    // or subscribes; a null active network counts as not connected.
                    final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    return networkInfo != null && networkInfo.isConnected();
                });
    }

    private Observable<NetworkParameters> getWifiOrEthernetParameters() {
        return Observable
                .fromCallable(() -> {
                    final NetworkParameters networkParameters;
                    // Ethernet is checked first, so when both links are up the result is ETHERNET.
                    if (connectionTypeInfo.isEthernetConnected()) {
                        iInetParameters = new EthernetParameters(context);
                        networkParameters = getNetworkParameters(ConnectionType.ETHERNET);
                    } else if (connectionTypeInfo.isWifiConnected()) {
                        iInetParameters = new WifiParameters(context);
                        networkParameters = getNetworkParameters(ConnectionType.WIFI);
                    } else {
                        networkParameters = new NetworkParameters();
                    }
                    return networkParameters;
                })
                .delay(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private NetworkParameters getNetworkParameters(final ConnectionType connectionType) {
        // Without a reader, every address is reported as "-".
        if (iInetParameters == null) {
            return new NetworkParameters(connectionType, "-", "-", "-", "-");
        }

        final String ipAddress = getIpAddress();

        // gateway
        String gateway = iInetParameters.getGatewayAddress();
        gateway = TextUtils.isEmpty(gateway) ? "-" : gateway;

        // dns1
        String dns1 = iInetParameters.getDns1Address();
        dns1 = TextUtils.isEmpty(dns1) ? "-" : dns1;

        // dns2
        String dns2 = iInetParameters.getDns2Address();
        dns2 = TextUtils.isEmpty(dns2) ? "-" : dns2;

        // params
        return new NetworkParameters(connectionType, ipAddress, gateway, dns1, dns2);
    }

    private String getIpAddress() {
        if (iInetParameters == null) {
            return "-";
        }

        final List<InetAddress> ipAddresses = iInetParameters.getIpAddresses();
        if (ipAddresses.isEmpty()) {
            return "-";
        }

        String ipV4 = null;
        String ipV6 = null;
        for (final InetAddress address : ipAddresses) {
            // skip addresses that can't fill a still empty ipV4 or ipV6
            if (!(TextUtils.isEmpty(ipV4) && address.getClass() == Inet4Address.class
                    || TextUtils.isEmpty(ipV6) && address.getClass() == Inet6Address.class)) {
                continue;
            }

            // check both
            if (TextUtils.isEmpty(ipV4) && address.getClass() == Inet4Address.class) {
                ipV4 = address.getHostAddress();
            }
            if (TextUtils.isEmpty(ipV6) && address.getClass() == Inet6Address.class) {
                ipV6 = address.getHostAddress();
            }
        }

        if (!TextUtils.isEmpty(ipV4)) {
            return ipV4;
        }

        if (!TextUtils.isEmpty(ipV6)) {
            return ipV6;
        }

        return "-";
    }

    /**
     * Carries no data; each value only signals that the state should be read again.
     */
    private enum Event {
        UPDATE
    }
}

package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.ArrayList;

/** Source of the network-type stream: the ConnectivityManager and the naming of transports. */
public final class NetworkMonitor {
    public final ConnectivityManager connectivityManager;

    public NetworkMonitor(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /**
      * Names the transports of a network: "wifi", "ethernet", "vpn", "mobile", "bluetooth";
      * "other" for a network with none of these, "none" when there is no network.
      */
    public static ArrayList<String> transportsOf(NetworkCapabilities capabilities) {
        ArrayList<String> types = new ArrayList<>();
        if (capabilities == null) {
            types.add("none");
            return types;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) types.add("wifi");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) types.add("ethernet");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) types.add("vpn");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) types.add("mobile");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) types.add("bluetooth");
        if (types.isEmpty()) types.add("other");
        return types;
    }
}

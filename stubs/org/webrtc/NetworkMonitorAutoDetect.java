// Stand-in for WebRTC's NetworkMonitorAutoDetect: reads the networks Android reports through
// ConnectivityManager. Only networks with an interface name are listed, as WebRTC's detector does.
package org.webrtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

/** Default network detector over ConnectivityManager. */
public class NetworkMonitorAutoDetect implements NetworkChangeDetector {
    private final ConnectivityManager connectivityManager;

    /**
     * The observer is ignored, so this stub never reports network changes to it, unlike WebRTC's
     * detector, which notifies its observer when connectivity changes.
     */
    public NetworkMonitorAutoDetect(NetworkChangeDetector.Observer observer, Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public ConnectionType getCurrentConnectionType() {
        Network active = connectivityManager.getActiveNetwork();
        return active == null ? ConnectionType.CONNECTION_NONE
                : typeOf(connectivityManager.getNetworkCapabilities(active));
    }

    @Override
    public boolean supportNetworkCallback() {
        return true;
    }

    @Override
    public List<NetworkInformation> getActiveNetworkList() {
        List<NetworkInformation> list = new ArrayList<>();
        for (Network network : connectivityManager.getAllNetworks()) {
            LinkProperties link = connectivityManager.getLinkProperties(network);
            if (link == null || link.getInterfaceName() == null) continue;
            List<IPAddress> addresses = new ArrayList<>();
            for (LinkAddress address : link.getLinkAddresses()) {
                addresses.add(new IPAddress(address.getAddress().getAddress()));
            }
            // The underlying type is fixed at CONNECTION_NONE even for a VPN, where WebRTC's
            // detector reports the type of the network beneath the VPN.
            list.add(new NetworkInformation(link.getInterfaceName(),
                    typeOf(connectivityManager.getNetworkCapabilities(network)),
                    ConnectionType.CONNECTION_NONE, network.getNetworkHandle(),
                    addresses.toArray(new IPAddress[0]), NetworkSlice.NO_SLICE));
        }
        return list;
    }

    @Override
    public void destroy() {
    }

    private static ConnectionType typeOf(NetworkCapabilities caps) {
        if (caps == null) return ConnectionType.CONNECTION_UNKNOWN;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return ConnectionType.CONNECTION_VPN;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return ConnectionType.CONNECTION_WIFI;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return ConnectionType.CONNECTION_UNKNOWN_CELLULAR;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return ConnectionType.CONNECTION_ETHERNET;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) return ConnectionType.CONNECTION_BLUETOOTH;
        return ConnectionType.CONNECTION_UNKNOWN;
    }
}

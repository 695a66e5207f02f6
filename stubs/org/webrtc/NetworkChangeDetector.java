// Stand-in for WebRTC's NetworkChangeDetector (the engine's native code can't run here): the
// detector contract and the network description types its callers build and read.
package org.webrtc;

import java.util.List;

/** Watches the device's networks and reports them to an {@link Observer}. */
public interface NetworkChangeDetector {

    /** Kind of link a network runs over. */
    enum ConnectionType {
        CONNECTION_UNKNOWN,
        CONNECTION_ETHERNET,
        CONNECTION_WIFI,
        CONNECTION_UNKNOWN_CELLULAR,
        CONNECTION_BLUETOOTH,
        CONNECTION_VPN,
        CONNECTION_NONE
    }

    /** Network slice a network belongs to. */
    enum NetworkSlice {
        NO_SLICE
    }

    /** One raw IP address (4 or 16 bytes). */
    final class IPAddress {
        public final byte[] address;

        public IPAddress(byte[] address) {
            this.address = address;
        }
    }

    /** One network as the engine sees it: interface name, type, handle and addresses. */
    final class NetworkInformation {
        public final String name;
        public final ConnectionType type;
        public final ConnectionType underlyingTypeForVpn;
        public final long handle;
        public final IPAddress[] ipAddresses;
        public final NetworkSlice networkSlice;

        public NetworkInformation(String name, ConnectionType type, ConnectionType underlyingTypeForVpn,
                                  long handle, IPAddress[] ipAddresses, NetworkSlice networkSlice) {
            this.name = name;
            this.type = type;
            this.underlyingTypeForVpn = underlyingTypeForVpn;
            this.handle = handle;
            this.ipAddresses = ipAddresses;
            this.networkSlice = networkSlice;
        }
    }

    /** Receives networks as they come and go. */
    interface Observer {
        void onNetworkConnect(NetworkInformation networkInfo);

        void onNetworkDisconnect(long networkHandle);
    }

    ConnectionType getCurrentConnectionType();

    boolean supportNetworkCallback();

    List<NetworkInformation> getActiveNetworkList();

    void destroy();
}

// Stand-in for WebRTC's NetworkMonitor: keeps the detector factory it is given and, when the
// engine starts monitoring, creates the detector through it with an observer. The observer keeps
// the connected networks by handle, the list the native engine would hold.
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Process-wide holder of the network detector and of the networks it reported. */
public final class NetworkMonitor {
    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    private final Map<Long, NetworkChangeDetector.NetworkInformation> networks = new LinkedHashMap<>();
    private NetworkChangeDetectorFactory factory = NetworkMonitorAutoDetect::new;
    private NetworkChangeDetector detector;

    private final NetworkChangeDetector.Observer observer = new NetworkChangeDetector.Observer() {
        @Override
        public void onNetworkConnect(NetworkChangeDetector.NetworkInformation networkInfo) {
            synchronized (networks) {
                networks.put(networkInfo.handle, networkInfo);
            }
        }

        @Override
        public void onNetworkDisconnect(long networkHandle) {
            synchronized (networks) {
                networks.remove(networkHandle);
            }
        }
    };

    private NetworkMonitor() {
    }

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    /** Replaces the factory used by the next {@link #startMonitoring}. */
    public void setNetworkChangeDetectorFactory(NetworkChangeDetectorFactory factory) {
        this.factory = factory;
    }

    /** Creates the detector (once) and takes its current network list, as the engine does at start. */
    public synchronized void startMonitoring(Context context) {
        if (detector != null) return;
        detector = factory.create(observer, context);
        for (NetworkChangeDetector.NetworkInformation info : detector.getActiveNetworkList()) {
            observer.onNetworkConnect(info);
        }
    }

    /** Destroys the detector and forgets its networks. */
    public synchronized void stopMonitoring() {
        if (detector == null) return;
        detector.destroy();
        detector = null;
        synchronized (networks) {
            networks.clear();
        }
    }

    /** Networks currently connected, in the order they were reported. */
    public List<NetworkChangeDetector.NetworkInformation> getNetworks() {
        synchronized (networks) {
            return new ArrayList<>(networks.values());
        }
    }
}

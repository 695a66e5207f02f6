package app.channel;

import android.content.Context;

import org.webrtc.NetworkChangeDetector;
import org.webrtc.NetworkChangeDetectorFactory;
import org.webrtc.NetworkMonitorAutoDetect;

/**
  * Installed into WebRTC's NetworkMonitor at start: wraps WebRTC's own detector in
  * {@link AndroidNetworkChangeDetector}, which adds the networks Android knows without an interface name.
  */
public final class NetworkDetectorFactory implements NetworkChangeDetectorFactory {
    @Override
    public NetworkChangeDetector create(NetworkChangeDetector.Observer observer, Context context) {
        return new AndroidNetworkChangeDetector(new NetworkMonitorAutoDetect(observer, context), observer, context);
    }
}

// Stand-in for WebRTC's NetworkChangeDetectorFactory: lets the app choose the detector that
// NetworkMonitor creates when monitoring starts.
package org.webrtc;

import android.content.Context;

/** Creates the detector NetworkMonitor uses, wired to the monitor's observer. */
public interface NetworkChangeDetectorFactory {
    NetworkChangeDetector create(NetworkChangeDetector.Observer observer, Context context);
}

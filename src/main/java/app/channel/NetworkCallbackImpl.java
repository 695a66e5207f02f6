/*
 * Ignores which network changed and what its new capabilities or link properties are: each of the
 * four events makes the detector re-read the whole network list through the static refresh, so the
 * result depends only on the state at refresh time.
 */
package app.channel;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
  * The detector's ConnectivityManager callback: every change of a network re-runs
  * {@link AndroidNetworkChangeDetector#refresh} so the supplemented networks follow Android's list.
  */
public final class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
    /**
     * The detector that every event refreshes; it is set once at construction.
     */
    public final AndroidNetworkChangeDetector detector;

    public NetworkCallbackImpl(AndroidNetworkChangeDetector detector) {
        this.detector = detector;
    }

    @Override
    public void onAvailable(Network network) {
        AndroidNetworkChangeDetector.refresh(detector);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        AndroidNetworkChangeDetector.refresh(detector);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        AndroidNetworkChangeDetector.refresh(detector);
    }

    @Override
    public void onLost(Network network) {
        AndroidNetworkChangeDetector.refresh(detector);
    }
}

/*
 * Turns default-network changes into the network-type stream: both capability changes and loss go
 * through NetworkMonitor.transportsOf and post a kind 7 ListenerRunnable to the receiver's
 * handler. That runnable delivers the list only while the receiver still has an event sink.
 */
package app.connectivity;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import app.channel.SessionStatusReceiver;
import app.dispatch.ListenerRunnable;
import app.network.NetworkMonitor;

/** Default-network callback of the network-type stream: each change is sent on the main thread. */
public final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    public final SessionStatusReceiver receiver;

    public ConnectivityCallback(SessionStatusReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        send(NetworkMonitor.transportsOf(capabilities));
    }

    @Override
    public void onLost(Network network) {
        // After loss the network has no capabilities, so null is passed.
        send(NetworkMonitor.transportsOf(null));
    }

    private void send(Object types) {
        ((Handler) receiver.handler).post(new ListenerRunnable(7, receiver, types));
    }
}

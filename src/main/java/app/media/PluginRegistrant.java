/*
 * Wires two native features onto a Flutter engine's messenger: a BgChannel built from the
 * application context, and the network-type event channel. That channel's stream handler is a
 * SessionStatusReceiver, which reads connectivity through a NetworkMonitor over the system
 * ConnectivityManager.
 */
package app.media;

import android.content.Context;
import android.net.ConnectivityManager;

import app.channel.SessionStatusReceiver;
import app.network.NetworkMonitor;

import com.valsaza.webrtc.video.bg.BgChannel;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

/** Registers the bundled plugins' channels on an engine the activity created itself. */
public final class PluginRegistrant {
    /** Channel of the network-type stream (lists of transport names). */
    public static final String NETWORK_TYPE_CHANNEL = "sellevik/network_type";

    private PluginRegistrant() {}

    public static void register(FlutterEngine engine) {
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        Context context = engine.getApplicationContext();
        // The result is not kept; the constructor is called only for what it sets up on the
        // messenger.
        new BgChannel(context, messenger);
        NetworkMonitor monitor = new NetworkMonitor(
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Dart listens on NETWORK_TYPE_CHANNEL; this registers the receiver as that stream's
        // handler.
        new EventChannel(messenger, NETWORK_TYPE_CHANNEL).setStreamHandler(new SessionStatusReceiver(context, monitor));
    }
}

/*
 * Exposes postMessage to page JavaScript; each message is wrapped with this bridge in a
 * DartDeliveryTask and posted through the owning host's registrar, not handled inline.
 */
package app.bridge2;

import android.webkit.JavascriptInterface;

import app.tasks.DartDeliveryTask;

public final class JsBridge {
    public final String channelName;
    public final PigeonHost owner;

    public JsBridge(String channelName, PigeonHost pigeonHost) {
        this.channelName = channelName;
        this.owner = pigeonHost;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        this.owner.pigeonRegistrar.post(new DartDeliveryTask(5, this, message));
    }
}

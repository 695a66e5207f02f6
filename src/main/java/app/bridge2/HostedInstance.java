package app.bridge2;

import android.webkit.WebView;

/** The WebView that the pigeon host creates, in the registrar's context. */
public final class HostedInstance extends WebView {
    public final PigeonHost host;

    public HostedInstance(PigeonHost host) {
        super(host.pigeonRegistrar.context);
        this.host = host;
    }
}

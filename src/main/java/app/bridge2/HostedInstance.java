package app.bridge2;

import android.content.Context;
import android.webkit.WebView;

/** The WebView that the pigeon host creates, in the registrar's context. */
public final class HostedInstance extends WebView {
    public final PigeonHost host;

    public HostedInstance(PigeonHost host) {
        super((Context) host.pigeonRegistrar.context);
        this.host = host;
    }
}

/*
 * Reads the registrar through the handler's owner, checks that the handler is still registered,
 * then sends the six download values as one list on the DownloadListener.onDownloadStart channel.
 * Dart's reply passes through ReplyWrapper kind 0 into PigeonReplyCallback kind 8, which ignores
 * it.
 */
package app.bridge2;

import app.bridge.PigeonReplyCallback;
import app.bridge.Strings;
import app.common.PigeonRegistrar;

import io.flutter.plugin.common.BasicMessageChannel;

import kotlin.collections.CollectionsKt;

/**
 * Forwards a download that the WebView starts to Dart, while the handler is still in the instance
 * manager; otherwise only the missing-instance error is built and nothing is sent.
 */
public final class DownloadStartTask implements Runnable {
    private final DownloadHandler handler;
    private final String url;
    private final String userAgent;
    private final String contentDisposition;
    private final String mimetype;
    private final long contentLength;

    public DownloadStartTask(DownloadHandler handler, String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        this.handler = handler;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimetype = mimetype;
        this.contentLength = contentLength;
    }

    @Override
    public void run() {
        PigeonRegistrar registrar = handler.owner.pigeonRegistrar;
        // The instance manager matches by identity, so this handler object itself must have been
        // added; an equal but different object would not count.
        if (registrar.instanceManager.containsInstance(handler)) {
            // The list order (handler, url, userAgent, contentDisposition, mimetype,
            // contentLength) is the order the receiving side reads the values in. ReplyWrapper
            // kind 0 names this same channel in its channel-error.
            new BasicMessageChannel<>(registrar.binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.DownloadListener.onDownloadStart", registrar.createMessageCodec(), null, 14)
                    .send(CollectionsKt.listOf(handler, url, userAgent, contentDisposition, mimetype, contentLength), new ReplyWrapper(0, new PigeonReplyCallback(8)));
        } else {
            Strings.error("missing-instance-error", "Callback to `DownloadListener.onDownloadStart` failed because native instance was not in the instance manager.", "");
        }
    }
}

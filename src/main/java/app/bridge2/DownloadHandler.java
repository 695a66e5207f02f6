/*
 * Forwards WebView download starts: each event's URL, user agent, content disposition, MIME type
 * and length go into a DownloadStartTask posted through the owning host's registrar.
 */
package app.bridge2;

import android.webkit.DownloadListener;

public final class DownloadHandler implements DownloadListener {
    public final PigeonHost owner;

    public DownloadHandler(PigeonHost pigeonHost) {
        this.owner = pigeonHost;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        this.owner.pigeonRegistrar.post(new DownloadStartTask(this, url, userAgent, contentDisposition, mimetype, contentLength));
    }
}

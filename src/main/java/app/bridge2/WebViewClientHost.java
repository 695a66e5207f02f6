package app.bridge2;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.DispatchRunnable;
import app.bridge.DispatchTask;

/**
 * The WebViewClient that the pigeon host installs. Each callback is handed to the main thread
 * through the registrar's post, as a task that forwards it to Dart while this client is still in
 * the instance manager.
 */
public final class WebViewClientHost extends WebViewClient {
    public final PigeonHost host;

    public WebViewClientHost(PigeonHost host) {
        this.host = host;
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        host.pigeonRegistrar.post(new DispatchRunnable(this, view, dontResend, resend, 3));
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        host.pigeonRegistrar.post(new DispatchRunnable(this, view, handler, error, 4));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        host.pigeonRegistrar.post(new DispatchRunnable(this, view, request, error, 5));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        host.pigeonRegistrar.post(new DispatchRunnable(this, view, request, response, 6));
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        host.pigeonRegistrar.post(new DispatchTask(this, view, request, 10));
    }

    /** Dart is told of the request; the WebView goes on loading it. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        host.pigeonRegistrar.post(new DispatchTask(this, view, request, 11));
        return false;
    }
}

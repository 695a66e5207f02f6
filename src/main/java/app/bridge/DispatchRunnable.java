/*
 * Delivers one deferred event when run, choosing the event by kind and reading the four stored
 * values as that event needs. The events are camera capture completion or failure, a method-call
 * error, a WebView client event sent over a Flutter message channel, starting a recording,
 * prewarming audio recording, or an error passed on to another result or sink. Nothing is cast at
 * construction, so values that don't match their kind surface only as a ClassCastException inside
 * run, on whatever thread runs it.
 */
package app.bridge;

import app.common.PigeonRegistrar;

import capture.CameraListener;

import ai.sellevik.app.MainActivity;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.valsaza.webrtc.utils.AnyThreadResult;
import com.valsaza.webrtc.utils.AnyThreadSink;

import java.io.File;

import plugin.MethodResult;
import io.flutter.plugin.common.MethodChannel;

import io.flutter.plugin.common.BasicMessageChannel;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import app.tasks.DartDeliveryTask;

import app.bridge2.PigeonHost;
import app.bridge2.WebViewClientHost;
import app.bridge2.InstanceManager;
import app.bridge2.ReplyWrapper;

import app.channel.RecordingSession;

import livekit.Engine;

import common.ResultPoster;

import org.webrtc.audio.AudioProcessingOptions;
import org.webrtc.audio.JavaAudioDeviceModule;

// Runs one of several deferred callbacks; kind selects which one and how the four values are read.
public final class DispatchRunnable implements Runnable {
    /**
     * Kinds 0 to 10 select the listed cases; any other value falls to default, which treats first
     * as a MethodResult and reports the error on its delegate.
     */
    public final int kind;
    /**
     * The meaning of first to fourth depends entirely on kind: for kind 7, for example, they are
     * the activity, a directory path, a file name and a method-channel result.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * The kind is the last argument, and the four values are stored uncast.
     */
    public DispatchRunnable(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kinds 0 and 1 read first as the listener, second as the session, third as the
            // request and fourth as the total result or failure, and forward them to the
            // listener's wrapped callback.
            case 0:
                ((CameraListener) this.first).callback.onCaptureCompleted((CameraCaptureSession) this.second, (CaptureRequest) this.third, (TotalCaptureResult) this.fourth);
                break;
            case 1:
                ((CameraListener) this.first).callback.onCaptureFailed((CameraCaptureSession) this.second, (CaptureRequest) this.third, (CaptureFailure) this.fourth);
                break;
            // The details arrive as a StringBuilder and are turned into text only here, so
            // anything appended to it before run executes is part of the error.
            case 2:
                MethodResult methodResult = (MethodResult) this.first;
                String code = (String) this.second;
                String errorMessage = (String) this.third;
                StringBuilder details = (StringBuilder) this.fourth;
                methodResult.error(code, errorMessage, details.toString());
                break;
            // Kinds 3 to 6 follow one pattern: null-check the arguments, then send the event to
            // Dart only if the host is registered in the instance manager; otherwise the
            // missing-instance error goes to Strings.error and nothing is sent.
            case 3:
                WebViewClientHost webViewClientHost = (WebViewClientHost) this.first;
                WebView webView = (WebView) this.second;
                Message message = (Message) this.third;
                Message message2 = (Message) this.fourth;
                PigeonHost pigeonHost = webViewClientHost.host;
                PigeonReplyCallback replyCallback = new PigeonReplyCallback(8);
                // getClass() is called only so that a null host throws a NullPointerException
                // before anything is sent.
                pigeonHost.getClass();
                // checkNotNullParameter throws on a null argument, so a null view, message or
                // error aborts the dispatch before the channel is touched.
                Intrinsics.checkNotNullParameter(webView, "viewArg");
                Intrinsics.checkNotNullParameter(message, "dontResendArg");
                Intrinsics.checkNotNullParameter(message2, "resendArg");
                PigeonRegistrar pigeonRegistrar = pigeonHost.pigeonRegistrar;
                pigeonRegistrar.getClass();
                InstanceManager instanceManager = pigeonRegistrar.instanceManager;
                // The message list always holds the host first, then the view and the two event
                // arguments in that order; the reply goes to a ReplyWrapper around the callback.
                if (instanceManager.containsInstance(webViewClientHost)) {
                    new BasicMessageChannel(pigeonRegistrar.binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", pigeonRegistrar.createMessageCodec(), null, 14).send(CollectionsKt.listOf(webViewClientHost, webView, message, message2), new ReplyWrapper(27, replyCallback));
                } else {
                    Strings.error("missing-instance-error", "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.", "");
                }
                break;
            case 4:
                // Same flow as kind 3 for an SSL error, with the handler and the error as the
                // extra arguments.
                WebViewClientHost webViewClientHost2 = (WebViewClientHost) this.first;
                WebView webView2 = (WebView) this.second;
                SslErrorHandler sslErrorHandler = (SslErrorHandler) this.third;
                SslError sslError = (SslError) this.fourth;
                PigeonHost pigeonHost2 = webViewClientHost2.host;
                PigeonReplyCallback replyCallback2 = new PigeonReplyCallback(8);
                pigeonHost2.getClass();
                Intrinsics.checkNotNullParameter(webView2, "viewArg");
                Intrinsics.checkNotNullParameter(sslErrorHandler, "handlerArg");
                Intrinsics.checkNotNullParameter(sslError, "errorArg");
                PigeonRegistrar pigeonRegistrar2 = pigeonHost2.pigeonRegistrar;
                pigeonRegistrar2.getClass();
                InstanceManager instanceManager2 = pigeonRegistrar2.instanceManager;
                if (instanceManager2.containsInstance(webViewClientHost2)) {
                    new BasicMessageChannel(pigeonRegistrar2.binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError", pigeonRegistrar2.createMessageCodec(), null, 14).send(CollectionsKt.listOf(webViewClientHost2, webView2, sslErrorHandler, sslError), new ReplyWrapper(28, replyCallback2));
                } else {
                    Strings.error("missing-instance-error", "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.", "");
                }
                break;
            case 5:
                // Same flow for a failed resource request, carrying the request and the error.
                WebViewClientHost webViewClientHost3 = (WebViewClientHost) this.first;
                WebView webView3 = (WebView) this.second;
                WebResourceRequest webResourceRequest = (WebResourceRequest) this.third;
                WebResourceError webResourceError = (WebResourceError) this.fourth;
                PigeonHost pigeonHost3 = webViewClientHost3.host;
                PigeonReplyCallback replyCallback3 = new PigeonReplyCallback(8);
                pigeonHost3.getClass();
                Intrinsics.checkNotNullParameter(webView3, "webViewArg");
                Intrinsics.checkNotNullParameter(webResourceRequest, "requestArg");
                Intrinsics.checkNotNullParameter(webResourceError, "errorArg");
                PigeonRegistrar pigeonRegistrar3 = pigeonHost3.pigeonRegistrar;
                pigeonRegistrar3.getClass();
                InstanceManager instanceManager3 = pigeonRegistrar3.instanceManager;
                if (instanceManager3.containsInstance(webViewClientHost3)) {
                    new BasicMessageChannel(pigeonRegistrar3.binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", pigeonRegistrar3.createMessageCodec(), null, 14).send(CollectionsKt.listOf(webViewClientHost3, webView3, webResourceRequest, webResourceError), new ReplyWrapper(24, replyCallback3));
                } else {
                    Strings.error("missing-instance-error", "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.", "");
                }
                break;
            case 6:
                // Same flow for an HTTP error response, carrying the request and the response.
                WebViewClientHost webViewClientHost4 = (WebViewClientHost) this.first;
                WebView webView4 = (WebView) this.second;
                WebResourceRequest webResourceRequest2 = (WebResourceRequest) this.third;
                WebResourceResponse webResourceResponse = (WebResourceResponse) this.fourth;
                PigeonHost pigeonHost4 = webViewClientHost4.host;
                PigeonReplyCallback replyCallback4 = new PigeonReplyCallback(8);
                pigeonHost4.getClass();
                Intrinsics.checkNotNullParameter(webView4, "webViewArg");
                Intrinsics.checkNotNullParameter(webResourceRequest2, "requestArg");
                Intrinsics.checkNotNullParameter(webResourceResponse, "responseArg");
                PigeonRegistrar pigeonRegistrar4 = pigeonHost4.pigeonRegistrar;
                pigeonRegistrar4.getClass();
                InstanceManager instanceManager4 = pigeonRegistrar4.instanceManager;
                if (instanceManager4.containsInstance(webViewClientHost4)) {
                    new BasicMessageChannel(pigeonRegistrar4.binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError", pigeonRegistrar4.createMessageCodec(), null, 14).send(CollectionsKt.listOf(webViewClientHost4, webView4, webResourceRequest2, webResourceResponse), new ReplyWrapper(17, replyCallback4));
                } else {
                    Strings.error("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.", "");
                }
                break;
            case 7:
                MainActivity mainActivity = (MainActivity) this.first;
                String dir = (String) this.second;
                String name = (String) this.third;
                MethodChannel.Result result = (MethodChannel.Result) this.fourth;
                String sessionPath = null;
                // Any Throwable here is swallowed, including a null name rejected by checkNotNull.
                try {
                    // A null dir makes the File constructor throw a NullPointerException, which
                    // the catch below swallows, so the reply then carries null.
                    File file = new File(dir);
                    Intrinsics.checkNotNull(name);
                    sessionPath = RecordingSession.startRecording(mainActivity, file, name);
                } catch (Throwable unused) {
                }
                // The reply is always posted on RecordingSession.handler, carrying null when the
                // start failed.
                RecordingSession.handler.post(new DartDeliveryTask(9, sessionPath, result));
                break;
            // Kind 8 prewarms recording with the given processing options. On success and on
            // failure alike, a ResultPoster is posted to the engine's handler, with a different
            // kind for each outcome, so the result is always delivered on that handler's thread. A
            // failure is logged as a warning instead of being rethrown.
            case 8:
                JavaAudioDeviceModule javaAudioDeviceModule = (JavaAudioDeviceModule) this.first;
                AudioProcessingOptions audioProcessingOptions = (AudioProcessingOptions) this.second;
                Handler handler = ((Engine) this.third).handler;
                MethodResult methodResult3 = (MethodResult) this.fourth;
                try {
                    javaAudioDeviceModule.prewarmRecording(audioProcessingOptions);
                    handler.post(new ResultPoster(methodResult3, 4));
                } catch (Throwable th) {
                    Log.w("LiveKitPlugin", "Failed to prewarm local recording, continuing without it", th);
                    handler.post(new ResultPoster(methodResult3, 5));
                }
                break;
            case 9:
                // Kinds 9 and 10 hand the code, message and details (fourth, uncast) to the static
                // deliverError of the result or sink held in first.
                AnyThreadResult.deliverError((AnyThreadResult) this.first, (String) this.second, (String) this.third, this.fourth);
                break;
            case 10:
                AnyThreadSink.deliverError((AnyThreadSink) this.first, (String) this.second, (String) this.third, this.fourth);
                break;
            default:
                MethodResult methodResult4 = (MethodResult) this.first;
                ((MethodResult) methodResult4.delegate).error((String) this.second, (String) this.third, this.fourth);
                break;
        }
    }
}

package app.bridge2;

import app.bridge.Strings;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Turns Dart's reply to a pigeon call into a kotlin.Result for the callback: a list of code,
 * message and details is a failure, a shorter list a success, and anything else (no handler on the
 * Dart side) a channel error. The kind names the channel the call went out on.
 */
public final class ReplyWrapper implements BasicMessageChannel.Reply<Object> {
    private static final String PREFIX = "dev.flutter.pigeon.webview_flutter_android.";

    public final int kind;
    public final Function1<Object, Unit> callback;

    public ReplyWrapper(int kind, Function1<Object, Unit> callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void reply(Object reply) {
        if (reply instanceof List) {
            List<?> list = (List<?>) reply;
            if (list.size() > 1) {
                callback.invoke(PigeonResults.failure(Strings.error((String) list.get(0), (String) list.get(1), list.get(2))));
            } else {
                callback.invoke(PigeonResults.success(Unit.INSTANCE));
            }
        } else {
            String channel = PREFIX + method();
            callback.invoke(PigeonResults.failure(Strings.error("channel-error", "Unable to establish connection on channel: '" + channel + "'.", "")));
        }
    }

    private String method() {
        switch (kind) {
            case 0:
                return "DownloadListener.onDownloadStart";
            case 1:
                return "JavaScriptChannel.postMessage";
            case 17:
                return "WebViewClient.onReceivedHttpError";
            case 21:
                return "WebViewClient.onReceivedClientCertRequest";
            case 22:
                return "WebViewClient.requestLoading";
            case 24:
                return "WebViewClient.onReceivedRequestError";
            case 27:
                return "WebViewClient.onFormResubmission";
            default: // 28
                return "WebViewClient.onReceivedSslError";
        }
    }
}

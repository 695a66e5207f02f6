package app.bridge;

import ai.sellevik.app.MainActivity;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

/**
 * Waits for a service's foreground start and answers the pending method result once through
 * {@link MainActivity#completeStart}. Kind 1 is the screen share start.
 */
public final class ResultCallback {
    public final Ref.BooleanRef done;
    public final Handler handler;
    public final MethodChannel.Result result;
    public final int kind;

    public ResultCallback(Ref.BooleanRef done, Handler handler, MethodChannel.Result result, int kind) {
        this.done = done;
        this.handler = handler;
        this.result = result;
        this.kind = kind;
    }

    /** Called by the service: null when it reached the foreground, else the error text. */
    public void onResult(String error) {
        MainActivity.completeStart(done, handler, result, error);
    }
}

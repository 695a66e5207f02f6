package com.valsaza.webrtc.utils;

import android.os.Handler;
import android.os.Looper;

import app.bridge.DispatchRunnable;

import io.flutter.plugin.common.MethodChannel;

/** A method result that may be answered from any thread; answers reach the wrapped result on the main thread. */
public final class AnyThreadResult implements MethodChannel.Result {
    private final MethodChannel.Result result;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AnyThreadResult(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void success(Object value) {
        post(() -> result.success(value));
    }

    @Override
    public void error(String code, String message, Object details) {
        post(new DispatchRunnable(this, code, message, details, 9));
    }

    @Override
    public void notImplemented() {
        post(result::notImplemented);
    }

    /** Hands an error to the wrapped result; runs on the main thread. */
    public static void deliverError(AnyThreadResult target, String code, String message, Object details) {
        target.result.error(code, message, details);
    }

    private void post(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}

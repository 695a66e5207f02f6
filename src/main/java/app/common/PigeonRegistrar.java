package app.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.bridge2.InstanceManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

/**
 * The webview plugin's pigeon registrar: the messenger, codec and instance manager that the host
 * pieces send through, and the main thread they hand their work to.
 */
public class PigeonRegistrar {
    public final BinaryMessenger binaryMessenger;
    public final Context context;
    public final InstanceManager instanceManager = new InstanceManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PigeonRegistrar(BinaryMessenger binaryMessenger, Context context) {
        this.binaryMessenger = binaryMessenger;
        this.context = context;
    }

    /** The codec of the pigeon channels. */
    public MessageCodec<Object> createMessageCodec() {
        return StandardMessageCodec.INSTANCE;
    }

    /** Runs the task on the main thread, after whatever is already queued there. */
    public void post(Runnable task) {
        mainHandler.post(task);
    }
}

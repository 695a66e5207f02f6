/*
 * Bridges the Flutter method channel "sellevik/bg_effect" to the shared BgManager singleton. The
 * constructor hands the manager the context, then installs this object as both the channel's call
 * handler and the manager's listener. A "set" call becomes a BgConfig pushed to the manager.
 * Failure and overload callbacks are posted to the main looper and then sent over the channel.
 */
package com.valsaza.webrtc.video.bg;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/** Flutter ↔ native bridge on the bg_effect channel: config in; failed/overload
 *  events out. */
public final class BgChannel implements MethodChannel.MethodCallHandler, BgManager.Listener {
    private final MethodChannel channel;
    private final Handler main = new Handler(Looper.getMainLooper());

    public BgChannel(Context ctx, BinaryMessenger messenger) {
        // The manager keeps only the first application context it receives, so later constructions
        // do not replace it.
        BgManager.INSTANCE.setContext(ctx);
        channel = new MethodChannel(messenger, "sellevik/bg_effect");
        channel.setMethodCallHandler(this);
        BgManager.INSTANCE.setListener(this);
    }

    /** Plugin tear-down: clean slate. */
    public void dispose() {
        channel.setMethodCallHandler(null);
        BgManager.INSTANCE.setListener(null);
        // OFF is not active, so the manager closes and drops its engine.
        BgManager.INSTANCE.setConfig(BgConfig.OFF);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "supported":
                // Always answers true; no device capability check is made here.
                result.success(Boolean.TRUE);
                break;
            case "set": {
                // Missing arguments fall back: mode to off, level to 1, eco and debug to false.
                // imagePath stays null, so mode 2 without a path yields an inactive config.
                Integer mode = call.argument("mode");
                Integer level = call.argument("level");
                String imagePath = call.argument("imagePath");
                Boolean eco = call.argument("eco");
                Boolean debug = call.argument("debug");
                BgManager.INSTANCE.debugLog = debug != null && debug;
                BgManager.INSTANCE.setConfig(new BgConfig(
                        mode == null ? BgConfig.MODE_OFF : mode,
                        level == null ? 1 : level,
                        imagePath,
                        eco != null && eco));
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
        }
    }

    // Manager listener: hot threads → main thread → channel.
    @Override
    public void onFailed(String code) {
        // The map is filled on the calling thread; the lambda sends it later on the main thread.
        HashMap<String, Object> args = new HashMap<>();
        args.put("code", code);
        main.post(() -> notifyFailed(args));
    }

    @Override
    public void onOverload(double avgMs, double segMs, double budgetMs) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("avgMs", avgMs);
        args.put("segMs", segMs);
        args.put("budgetMs", budgetMs);
        main.post(() -> notifyOverload(args));
    }

    void notifyFailed(Map<String, Object> args) {
        // No result callback is given, so any reply from Flutter is discarded.
        channel.invokeMethod("failed", args, null);
    }

    void notifyOverload(Map<String, Object> args) {
        channel.invokeMethod("overload", args, null);
    }
}

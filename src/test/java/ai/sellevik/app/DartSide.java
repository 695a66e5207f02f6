package ai.sellevik.app;

import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays Dart for the tests: calls the app's channels and records what the app sends back. */
final class DartSide {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final BinaryMessenger dart;

    DartSide(Intent launch) {
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor().getDartMessenger();
    }

    /** The reply so far: the value, "error:CODE:MESSAGE", "notImplemented", or "none" before any. */
    AtomicReference<Object> callLater(String channel, String method, Object args) {
        AtomicReference<Object> reply = new AtomicReference<>("none");
        new MethodChannel(dart, "sellevik/" + channel).invokeMethod(method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.set(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.set("error:" + code + ":" + message);
            }

            @Override
            public void notImplemented() {
                reply.set("notImplemented");
            }
        });
        return reply;
    }

    Object call(String channel, String method, Object args) {
        return callLater(channel, method, args).get();
    }

    /** The calls the app makes towards Dart on the channel from now on. */
    List<MethodCall> listen(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        new MethodChannel(dart, "sellevik/" + channel).setMethodCallHandler((call, result) -> {
            calls.add(call);
            result.success(null);
        });
        return calls;
    }
}

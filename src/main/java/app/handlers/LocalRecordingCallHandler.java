package app.handlers;

import ai.sellevik.app.MainActivity;

import app.bridge.DispatchRunnable;
import app.bridge.DispatchTask;
import app.channel.LocalRecorder;
import app.channel.RecordingSession;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The sellevik/local_recording channel's method call handler (kind 12). */
public final class LocalRecordingCallHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;
    public final MethodChannel channel;

    public LocalRecordingCallHandler(int kind, MainActivity activity, MethodChannel channel) {
        this.kind = kind;
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (kind != 12) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "start": {
                // The encoders start on a background thread; the reply is the session folder's
                // path, or null when the start failed.
                RecordingSession.channel = channel;
                new Thread(new DispatchRunnable(activity, call.argument("dir"), call.argument("name"),
                        result, 7), "vz-rec-start").start();
                break;
            }
            case "stop": {
                LocalRecorder recorder = RecordingSession.recorder;
                if (recorder == null) {
                    result.success(null);
                    break;
                }
                // Stopping waits for the writer, so it runs off the main thread; the final meta
                // is answered on the main thread.
                new Thread(() -> {
                    Map<String, Object> meta = toMap(recorder.stop());
                    RecordingSession.handler.post(new DispatchTask(recorder, result, meta, 13));
                }, "vz-rec-stop").start();
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    /** The meta JSON as plain maps and lists for the channel. */
    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, plain(json.opt(key)));
        }
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}

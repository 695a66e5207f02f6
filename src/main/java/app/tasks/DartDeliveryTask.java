package app.tasks;

import app.bridge.PigeonReplyCallback;
import app.bridge.Strings;
import app.bridge2.JsBridge;
import app.bridge2.ReplyWrapper;
import app.channel.LocalRecorder;
import app.channel.RecordingSession;
import app.channel.RecordingWorker;
import app.common.PigeonRegistrar;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.collections.CollectionsKt;

/**
 * Runs one of several small main-thread deliveries to Dart; kind selects which one and how first
 * and second are read.
 */
public final class DartDeliveryTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public DartDeliveryTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5: {
                // JsBridge: hands a page message to Dart while the bridge is in the instance
                // manager; otherwise only the missing-instance error is built.
                JsBridge bridge = (JsBridge) first;
                PigeonRegistrar registrar = bridge.owner.pigeonRegistrar;
                if (registrar.instanceManager.containsInstance(bridge)) {
                    new BasicMessageChannel<>(registrar.binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", registrar.createMessageCodec(), null, 14)
                            .send(CollectionsKt.listOf(bridge, second), new ReplyWrapper(1, new PigeonReplyCallback(8)));
                } else {
                    Strings.error("missing-instance-error", "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.", "");
                }
                break;
            }
            case 6: {
                // A recorder event (lowSpace, autoStopped) for Dart. An auto-stop also ends the
                // recording here; the recorder stays registered so Dart's stop still gets its meta.
                LocalRecorder recorder = (LocalRecorder) first;
                Map<?, ?> event = (Map<?, ?>) second;
                if ("autoStopped".equals(event.get("type")) && RecordingSession.recorder == recorder) {
                    new Thread(new RecordingWorker(recorder, 2), "vz-rec-autostop").start();
                }
                MethodChannel channel = RecordingSession.channel;
                if (channel != null) {
                    channel.invokeMethod("onEvent", event);
                }
                break;
            }
            case 9:
                // Answers a start of recording with the session folder, or null when it failed.
                ((MethodChannel.Result) second).success(first);
                break;
            case 19: {
                // A failed stop of recording.
                Throwable error = (Throwable) second;
                ((MethodChannel.Result) first).error("stop_failed", String.valueOf(error.getMessage()), null);
                break;
            }
            default:
                break;
        }
    }
}

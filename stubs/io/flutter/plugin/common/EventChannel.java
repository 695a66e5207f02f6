// Stand-in for the Flutter engine's EventChannel, routed in-process over a BinaryMessenger. The other
// side starts and stops the stream with the calls "listen" and "cancel"; each event is sent to it on
// the same channel name as a plain object (an error as a MethodChannel.Reply of kind ERROR). As in
// the engine, only the sink of the active stream delivers: after a cancel or a new listen, events
// sent through an older sink are dropped.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        AtomicReference<EventSink> activeSink = new AtomicReference<>();
        new MethodChannel(messenger, name).setMethodCallHandler(handler == null ? null : (call, result) -> {
            if ("listen".equals(call.method)) {
                EventSink sink = new EventSink() {
                    @Override
                    public void success(Object event) {
                        send(event);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        send(new MethodChannel.Reply(MethodChannel.Reply.ERROR, details, code, message));
                    }

                    @Override
                    public void endOfStream() {
                        send(null);
                    }

                    private void send(Object event) {
                        if (activeSink.get() == this) {
                            messenger.send(name, event, null);
                        }
                    }
                };
                // A new listen ends the stream before it, as the engine does.
                if (activeSink.getAndSet(sink) != null) {
                    handler.onCancel(null);
                }
                handler.onListen(call.arguments, sink);
                result.success(null);
            } else if ("cancel".equals(call.method)) {
                if (activeSink.getAndSet(null) == null) {
                    result.error("error", "No active stream to cancel", null);
                    return;
                }
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}

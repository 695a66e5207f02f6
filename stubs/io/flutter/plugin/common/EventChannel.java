// Stand-in for the Flutter engine's EventChannel, routed in-process over a BinaryMessenger. The other
// side starts and stops the stream with the calls "listen" and "cancel"; each event is sent to it on
// the same channel name as a plain object (an error as a MethodChannel.Reply of kind ERROR).
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        new MethodChannel(messenger, name).setMethodCallHandler(handler == null ? null : (call, result) -> {
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        messenger.send(name, event, null);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        messenger.send(name, new MethodChannel.Reply(MethodChannel.Reply.ERROR, details, code, message), null);
                    }

                    @Override
                    public void endOfStream() {
                        messenger.send(name, null, null);
                    }
                });
                result.success(null);
            } else if ("cancel".equals(call.method)) {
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

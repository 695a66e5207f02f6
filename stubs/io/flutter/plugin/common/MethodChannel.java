// Stand-in for the Flutter engine's MethodChannel, routed in-process over a BinaryMessenger. A call is
// sent as a MethodCall; the answer comes back as a MethodChannel.Reply (success, error or not implemented).
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            Result result = new Result() {
                @Override
                public void success(Object result) {
                    reply.reply(new Reply(Reply.SUCCESS, result, null, null));
                }

                @Override
                public void error(String code, String errorMessage, Object details) {
                    reply.reply(new Reply(Reply.ERROR, details, code, errorMessage));
                }

                @Override
                public void notImplemented() {
                    reply.reply(new Reply(Reply.NOT_IMPLEMENTED, null, null, null));
                }
            };
            // As in the engine, a handler that throws is answered with the error "error".
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> {
            Reply answer = (Reply) reply;
            if (answer == null || answer.kind == Reply.NOT_IMPLEMENTED) {
                callback.notImplemented();
            } else if (answer.kind == Reply.ERROR) {
                callback.error(answer.code, answer.message, answer.value);
            } else {
                callback.success(answer.value);
            }
        });
    }

    /** Handles the calls that arrive on a channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** What a handler answered: its kind, then the value (or error details), code and message. */
    public static final class Reply {
        public static final int SUCCESS = 0;
        public static final int ERROR = 1;
        public static final int NOT_IMPLEMENTED = 2;

        public final int kind;
        public final Object value;
        public final String code;
        public final String message;

        Reply(int kind, Object value, String code, String message) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
        }
    }
}

// Stand-in for the Flutter engine's BasicMessageChannel, routed in-process over a BinaryMessenger; the
// codec is kept but not applied, as messages travel as objects.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    public final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** The form with a task queue and a defaults mask that the plugin pieces call. */
    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec, BinaryMessenger.TaskQueue taskQueue, int defaults) {
        this(messenger, name, codec);
    }

    public void send(T message) {
        send(message, null);
    }

    @SuppressWarnings("unchecked")
    public void send(T message, Reply<T> callback) {
        messenger.send(name, message, callback == null ? null : reply -> callback.reply((T) reply));
    }

    @SuppressWarnings("unchecked")
    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> handler.onMessage((T) message, reply::reply));
    }

    public interface Reply<T> {
        void reply(T reply);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }
}

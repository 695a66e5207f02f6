// Stand-in for the Flutter engine's BasicMessageChannel, routed in-process over a BinaryMessenger; the
// codec is not applied, as messages travel as objects.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
    }

    /** The form with a task queue and a defaults mask that the plugin pieces call. */
    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec, BinaryMessenger.TaskQueue taskQueue, int defaults) {
        this(messenger, name, codec);
    }

    @SuppressWarnings("unchecked")
    public void send(T message, Reply<T> callback) {
        messenger.send(name, message, callback == null ? null : reply -> callback.reply((T) reply));
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}

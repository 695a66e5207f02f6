// Stand-in for the Flutter engine's BinaryMessenger: the engine can't run here, so messages travel
// in-process between the platform side and the Dart side as plain Java objects, not encoded bytes.
package io.flutter.plugin.common;

/** One side of a message pipe: sends to the other side and receives on named channels. */
public interface BinaryMessenger {
    /** Sends a message on a channel to the other side; the reply, if any, reaches the callback. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or with null removes) the handler for messages that the other side sends on a channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Receives messages on one channel. */
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    /** Receives the reply to one message. */
    interface BinaryReply {
        void reply(Object reply);
    }

    /** The queue a channel's handler runs on; the stand-in delivers on the calling thread. */
    interface TaskQueue {
    }
}

// Stand-in for the Flutter engine's DartExecutor: the pipe between the platform side and the Dart side.
// Each side is a BinaryMessenger; what one side sends on a channel reaches the handler that the other
// side set for that channel name, on the calling thread. A message with no handler there is answered
// with null (the Flutter engine's "no handler" reply).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.BinaryMessenger.BinaryMessageHandler;
import io.flutter.plugin.common.BinaryMessenger.BinaryReply;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor {
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final BinaryMessenger dartSide = new Side(dartHandlers, platformHandlers);
    private final BinaryMessenger platformSide = new Side(platformHandlers, dartHandlers);

    /** The platform side: what the app's channels use. */
    public BinaryMessenger getBinaryMessenger() {
        return platformSide;
    }

    /** The Dart side: what plays the Dart program (the README's example and the tests). */
    public BinaryMessenger getDartMessenger() {
        return dartSide;
    }

    /** The channels that the platform side listens on, as the Dart program knows them by name. */
    public Set<String> getPlatformChannels() {
        return platformHandlers.keySet();
    }

    private static final class Side implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> own;
        private final Map<String, BinaryMessageHandler> other;

        Side(Map<String, BinaryMessageHandler> own, Map<String, BinaryMessageHandler> other) {
            this.own = own;
            this.other = other;
        }

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            BinaryMessageHandler handler = other.get(channel);
            BinaryReply reply = callback != null ? callback : ignored -> { };
            if (handler == null) {
                reply.reply(null);
            } else {
                handler.onMessage(message, reply);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                own.remove(channel);
            } else {
                own.put(channel, handler);
            }
        }
    }
}

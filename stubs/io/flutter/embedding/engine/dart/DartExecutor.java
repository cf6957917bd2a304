// Stand-in for the Flutter engine's Dart executor. It is the app's BinaryMessenger, and its
// dart* members are the Dart side's end of the channels, used by the start command and the tests.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> appHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        deliver(dartHandlers.get(channel), message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        put(appHandlers, channel, handler);
    }

    /** The Dart side sends a message to the app's handler on the channel. */
    public void dartSend(String channel, Object message, BinaryReply callback) {
        deliver(appHandlers.get(channel), message, callback);
    }

    /** The Dart side's handler for the messages that the app sends on the channel. */
    public void dartSetMessageHandler(String channel, BinaryMessageHandler handler) {
        put(dartHandlers, channel, handler);
    }

    private static void put(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    // A message with no handler on the other end is answered with null, as the engine does.
    private static void deliver(BinaryMessageHandler handler, Object message, BinaryReply callback) {
        BinaryReply reply = callback == null ? answer -> { } : callback;
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}

// Stand-in for the Flutter engine's BinaryMessenger: messages travel as Java objects, not bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface TaskQueue {}

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Sends a message from the app to the Dart side of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets the app's handler for messages that the Dart side sends on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}

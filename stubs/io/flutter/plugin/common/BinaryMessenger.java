// Stand-in for the Flutter embedding's BinaryMessenger (io.flutter.plugin.common), not served by any registry.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * Sends binary messages to the Dart side and receives them from it. A sent message holds the bytes
 * between position zero and its current position, as a codec's encodeMessage leaves it.
 */
public interface BinaryMessenger {

    default void send(@NonNull String channel, @Nullable ByteBuffer message) {
        send(channel, message, null);
    }

    void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback);

    /** A null handler removes the one registered for the channel. */
    void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(@Nullable ByteBuffer message, @NonNull BinaryReply reply);
    }

    interface BinaryReply {
        /** Called once per message; a null reply means the message was not handled. */
        void reply(@Nullable ByteBuffer reply);
    }
}

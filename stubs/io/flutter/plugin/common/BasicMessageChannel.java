// Stand-in for the Flutter embedding's BasicMessageChannel (io.flutter.plugin.common), not served by any registry.
package io.flutter.plugin.common;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/** Messages of type T over a named channel, encoded with a MessageCodec. */
public final class BasicMessageChannel<T> {
    private static final String TAG = "BasicMessageChannel#";

    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    /**
     * Flutter's class also has a constructor taking a BinaryMessenger.TaskQueue to run the handler
     * on; this stub has no such constructor.
     */
    public BasicMessageChannel(@NonNull BinaryMessenger messenger, @NonNull String name, @NonNull MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(@Nullable T message) {
        send(message, null);
    }

    public void send(@Nullable T message, @Nullable Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message), callback == null ? null : reply -> {
            try {
                callback.reply(codec.decodeMessage(reply));
            } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to handle message reply", e);
            }
        });
    }

    /** A null handler detaches the one set for this channel name. */
    public void setMessageHandler(@Nullable MessageHandler<T> handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> handleMessage(handler, message, reply));
    }

    private void handleMessage(MessageHandler<T> handler, @Nullable ByteBuffer message, BinaryMessenger.BinaryReply reply) {
        try {
            handler.onMessage(codec.decodeMessage(message), answer -> reply.reply(codec.encodeMessage(answer)));
        } catch (RuntimeException e) {
            Log.e(TAG + name, "Failed to handle message", e);
            reply.reply(null);
        }
    }

    public interface MessageHandler<T> {
        void onMessage(@Nullable T message, @NonNull Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(@Nullable T reply);
    }
}

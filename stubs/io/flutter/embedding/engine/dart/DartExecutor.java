// Stand-in for the Flutter embedding's DartExecutor (io.flutter.embedding.engine.dart), not served by any registry.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The messenger between the Java side and a Dart side played by the host. Java handlers are set
 * with setMessageHandler and reached with handlePlatformMessage; Dart handlers are set with
 * setDartHandler and reached with send. Messages are delivered at once on the calling thread, as a
 * copy holding the sent bytes (position zero to the sender's position) from position zero. A
 * channel without a handler, an empty message, or a handler that throws gives a null reply.
 */
public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, BinaryMessageHandler> javaHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** Java to Dart: reaches the handler set with setDartHandler for the channel. */
    @Override
    public void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback) {
        deliver(dartHandlers.get(channel), channel, message, callback);
    }

    @Override
    public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
        register(javaHandlers, channel, handler);
    }

    /** Plays the Dart side of a channel: receives what the Java side sends on it. Null removes it. */
    public void setDartHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
        register(dartHandlers, channel, handler);
    }

    /** Dart to Java: reaches the handler set with setMessageHandler; its reply comes back to reply. */
    public void handlePlatformMessage(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply reply) {
        deliver(javaHandlers.get(channel), channel, message, reply);
    }

    private static void register(Map<String, BinaryMessageHandler> handlers, String channel, @Nullable BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(
            @Nullable BinaryMessageHandler handler, String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback) {
        OnceReply reply = new OnceReply(callback);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        try {
            handler.onMessage(copyOf(message), reply);
        } catch (Exception e) {
            Log.e(TAG, "Uncaught exception in binary message listener on " + channel, e);
            if (!reply.done.get()) {
                reply.reply(null);
            }
        }
    }

    /** The bytes from zero to the sender's position, in a new buffer at position zero; none gives null. */
    @Nullable
    private static ByteBuffer copyOf(@Nullable ByteBuffer sent) {
        if (sent == null || sent.position() == 0) {
            return null;
        }
        ByteBuffer bytes = sent.duplicate();
        bytes.flip();
        ByteBuffer copy = ByteBuffer.allocateDirect(bytes.remaining());
        copy.put(bytes);
        copy.flip();
        return copy;
    }

    /** Passes the first reply on as a copy; a second reply throws. */
    private static final class OnceReply implements BinaryReply {
        private final AtomicBoolean done = new AtomicBoolean(false);
        @Nullable
        private final BinaryReply callback;

        OnceReply(@Nullable BinaryReply callback) {
            this.callback = callback;
        }

        @Override
        public void reply(@Nullable ByteBuffer reply) {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            if (callback != null) {
                callback.reply(copyOf(reply));
            }
        }
    }
}

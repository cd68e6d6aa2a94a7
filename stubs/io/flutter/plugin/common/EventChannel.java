// Stand-in for the Flutter embedding's EventChannel (io.flutter.plugin.common), not served by any registry.
package io.flutter.plugin.common;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A stream of events to the Dart side. Dart starts and stops it with "listen" and "cancel" method
 * calls on the channel; events go back on the same channel as success or error envelopes, and
 * endOfStream as a null message.
 */
public final class EventChannel {
    private static final String TAG = "EventChannel#";

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public EventChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    /**
     * Flutter's class also has a constructor taking a BinaryMessenger.TaskQueue to run the stream
     * handler on; this stub has no such constructor.
     */
    public EventChannel(@NonNull BinaryMessenger messenger, @NonNull String name, @NonNull MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** A null handler detaches the one set for this channel name. */
    public void setStreamHandler(@Nullable StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingStreamRequestHandler(handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final class IncomingStreamRequestHandler implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private final AtomicReference<EventSink> activeSink = new AtomicReference<>(null);

        IncomingStreamRequestHandler(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(@Nullable ByteBuffer message, @NonNull BinaryMessenger.BinaryReply reply) {
            MethodCall call = codec.decodeMethodCall(message);
            if (call.method.equals("listen")) {
                onListen(call.arguments, reply);
            } else if (call.method.equals("cancel")) {
                onCancel(call.arguments, reply);
            } else {
                reply.reply(null);
            }
        }

        /** A second listen cancels the first stream before starting a new one. */
        private void onListen(Object arguments, BinaryMessenger.BinaryReply reply) {
            EventSink sink = new Sink();
            EventSink oldSink = activeSink.getAndSet(sink);
            if (oldSink != null) {
                try {
                    handler.onCancel(null);
                } catch (RuntimeException e) {
                    Log.e(TAG + name, "Failed to close existing event stream", e);
                }
            }
            try {
                handler.onListen(arguments, sink);
                reply.reply(codec.encodeSuccessEnvelope(null));
            } catch (RuntimeException e) {
                activeSink.set(null);
                Log.e(TAG + name, "Failed to open event stream", e);
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        }

        private void onCancel(Object arguments, BinaryMessenger.BinaryReply reply) {
            EventSink oldSink = activeSink.getAndSet(null);
            if (oldSink == null) {
                reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                return;
            }
            try {
                handler.onCancel(arguments);
                reply.reply(codec.encodeSuccessEnvelope(null));
            } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to close event stream", e);
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        }

        /** Drops events once the stream has ended or been replaced or cancelled. */
        private final class Sink implements EventSink {
            private final AtomicBoolean hasEnded = new AtomicBoolean(false);

            @Override
            public void success(Object event) {
                if (hasEnded.get() || activeSink.get() != this) {
                    return;
                }
                messenger.send(name, codec.encodeSuccessEnvelope(event));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (hasEnded.get() || activeSink.get() != this) {
                    return;
                }
                messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void endOfStream() {
                if (hasEnded.getAndSet(true) || activeSink.get() != this) {
                    return;
                }
                messenger.send(name, null);
            }
        }
    }
}

// Stand-in for the Flutter embedding's MethodChannel (io.flutter.plugin.common), not served by any registry.
package io.flutter.plugin.common;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * Method calls over a named channel. Channels with the same name on the same messenger share one
 * handler registration.
 */
public class MethodChannel {
    private static final String TAG = "MethodChannel#";

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public MethodChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public MethodChannel(@NonNull BinaryMessenger messenger, @NonNull String name, @NonNull MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void invokeMethod(@NonNull String method, @Nullable Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** A null reply from the Dart side reaches the callback as notImplemented. */
    public void invokeMethod(@NonNull String method, @Nullable Object arguments, @Nullable Result callback) {
        messenger.send(
                name,
                codec.encodeMethodCall(new MethodCall(method, arguments)),
                callback == null ? null : reply -> deliverResult(reply, callback));
    }

    /** A null handler detaches the one set for this channel name. */
    public void setMethodCallHandler(@Nullable MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> handleCall(handler, message, reply));
    }

    private void deliverResult(@Nullable ByteBuffer reply, Result callback) {
        try {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            try {
                callback.success(codec.decodeEnvelope(reply));
            } catch (FlutterException e) {
                callback.error(e.code, e.getMessage(), e.details);
            }
        } catch (RuntimeException e) {
            Log.e(TAG + name, "Failed to handle method call result", e);
        }
    }

    private void handleCall(MethodCallHandler handler, ByteBuffer message, BinaryMessenger.BinaryReply reply) {
        MethodCall call = codec.decodeMethodCall(message);
        try {
            handler.onMethodCall(call, new Result() {
                @Override
                public void success(@Nullable Object result) {
                    reply.reply(codec.encodeSuccessEnvelope(result));
                }

                @Override
                public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                    reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG + name, "Failed to handle method call", e);
            // Unlike Flutter's MethodChannel, which sends this failure with
            // encodeErrorEnvelopeWithStacktrace (details null and the stack trace as a fourth
            // value), this stub puts the stack trace in the details of an ordinary three-value
            // error envelope.
            reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), Log.getStackTraceString(e)));
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
    }

    /** Answers one method call; exactly one of the three methods may be called, once. */
    public interface Result {
        void success(@Nullable Object result);

        void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

        void notImplemented();
    }
}

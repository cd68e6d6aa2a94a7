// Stand-in for the Flutter embedding's StandardMethodCodec (io.flutter.plugin.common), not served by any registry.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Method calls as two standard values (method name, arguments). Envelopes start with a flag byte:
 * 0 then the result, or 1 then code, message and details.
 */
public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(new StandardMessageCodec());

    private final StandardMessageCodec messageCodec;

    public StandardMethodCodec(@NonNull StandardMessageCodec messageCodec) {
        this.messageCodec = messageCodec;
    }

    @Override
    @NonNull
    public ByteBuffer encodeMethodCall(@NonNull MethodCall methodCall) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        messageCodec.writeValue(stream, methodCall.method);
        messageCodec.writeValue(stream, methodCall.arguments);
        return toBuffer(stream);
    }

    @Override
    @NonNull
    public MethodCall decodeMethodCall(@NonNull ByteBuffer methodCall) {
        methodCall.order(ByteOrder.LITTLE_ENDIAN);
        Object method = messageCodec.readValue(methodCall);
        Object arguments = messageCodec.readValue(methodCall);
        if (method instanceof String && !methodCall.hasRemaining()) {
            return new MethodCall((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @Override
    @NonNull
    public ByteBuffer encodeSuccessEnvelope(@Nullable Object result) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0);
        messageCodec.writeValue(stream, result);
        return toBuffer(stream);
    }

    /**
     * This stub has no encodeErrorEnvelopeWithStacktrace, which Flutter's StandardMethodCodec
     * offers to write a fourth value, the stack trace, after the details, so every error envelope
     * built here holds exactly three values.
     */
    @Override
    @NonNull
    public ByteBuffer encodeErrorEnvelope(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(1);
        messageCodec.writeValue(stream, errorCode);
        messageCodec.writeValue(stream, errorMessage);
        messageCodec.writeValue(stream, errorDetails);
        return toBuffer(stream);
    }

    @Override
    @Nullable
    public Object decodeEnvelope(@NonNull ByteBuffer envelope) {
        envelope.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = envelope.get();
        if (flag == 0) {
            Object result = messageCodec.readValue(envelope);
            if (!envelope.hasRemaining()) {
                return result;
            }
        } else if (flag == 1) {
            Object code = messageCodec.readValue(envelope);
            Object message = messageCodec.readValue(envelope);
            Object details = messageCodec.readValue(envelope);
            if (code instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
                throw new FlutterException((String) code, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    /** A direct buffer positioned after the last byte, the form BinaryMessenger.send takes. */
    private static ByteBuffer toBuffer(ByteArrayOutputStream stream) {
        byte[] bytes = stream.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        return buffer;
    }
}

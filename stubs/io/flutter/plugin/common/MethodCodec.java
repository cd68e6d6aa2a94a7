// Stand-in for the Flutter embedding's MethodCodec (io.flutter.plugin.common), not served by any registry.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/** Encodes method calls and the success or error envelopes that answer them. */
public interface MethodCodec {

    @NonNull
    ByteBuffer encodeMethodCall(@NonNull MethodCall methodCall);

    @NonNull
    MethodCall decodeMethodCall(@NonNull ByteBuffer methodCall);

    @NonNull
    ByteBuffer encodeSuccessEnvelope(@Nullable Object result);

    @NonNull
    ByteBuffer encodeErrorEnvelope(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

    /** Returns the result of a success envelope; throws FlutterException for an error envelope. */
    @Nullable
    Object decodeEnvelope(@NonNull ByteBuffer envelope);
}

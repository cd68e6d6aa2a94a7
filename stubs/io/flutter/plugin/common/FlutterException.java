// Stand-in for the Flutter embedding's FlutterException (io.flutter.plugin.common), not served by any registry.
package io.flutter.plugin.common;

import androidx.annotation.Nullable;

/** Thrown by MethodCodec.decodeEnvelope when the envelope holds an error. */
public class FlutterException extends RuntimeException {
    public final String code;
    @Nullable
    public final Object details;

    FlutterException(String code, @Nullable String message, @Nullable Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}

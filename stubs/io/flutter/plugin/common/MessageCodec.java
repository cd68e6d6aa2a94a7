// Stand-in for the Flutter embedding's MessageCodec (io.flutter.plugin.common), not served by any registry.
package io.flutter.plugin.common;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public interface MessageCodec<T> {

    @Nullable
    ByteBuffer encodeMessage(@Nullable T message);

    @Nullable
    T decodeMessage(@Nullable ByteBuffer message);
}

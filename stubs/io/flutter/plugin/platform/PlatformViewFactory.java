// Stand-in for the Flutter embedding's PlatformViewFactory (io.flutter.plugin.platform), not served by any registry.
package io.flutter.plugin.platform;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.MessageCodec;

/** Creates the platform views of one view type; creation arguments are decoded with the codec. */
public abstract class PlatformViewFactory {
    @Nullable
    private final MessageCodec<Object> createArgsCodec;

    public PlatformViewFactory(@Nullable MessageCodec<Object> createArgsCodec) {
        this.createArgsCodec = createArgsCodec;
    }

    @NonNull
    public abstract PlatformView create(Context context, int viewId, @Nullable Object args);

    @Nullable
    public final MessageCodec<Object> getCreateArgsCodec() {
        return createArgsCodec;
    }
}

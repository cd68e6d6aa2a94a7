/*
 * Keeps a BinaryMessenger and a suffix fixed at an empty string by its constructor, plus a
 * class-wide codec that the lazy wrapper creates on first access.
 */
package app.channel2;

import kotlin.Lazy;
import kotlin.LazyKt;
import io.flutter.plugin.common.BinaryMessenger;

public final class DeviceHostApi {
    public final BinaryMessenger messenger;
    public final String channelNameSuffix;

    public DeviceHostApi(final BinaryMessenger messenger) {
        this.messenger = messenger;
        this.channelNameSuffix = "";
    }

    public static final Lazy codec = LazyKt.lazy(() -> new unnamed.PigeonMessageCodec(1));
}

/*
 * Holds a BinaryMessenger and a channel-name suffix that the only constructor sets to an empty
 * string, plus one codec shared by all instances and built on first use.
 */
package app.channel2;

import kotlin.Lazy;
import kotlin.LazyKt;
import io.flutter.plugin.common.BinaryMessenger;

public final class CallHostApi {
    public final BinaryMessenger messenger;
    public final String channelNameSuffix;

    public CallHostApi(final BinaryMessenger messenger) {
        this.messenger = messenger;
        this.channelNameSuffix = "";
    }

    public static final Lazy codec = LazyKt.lazy(() -> new unnamed.PigeonMessageCodec(3));
}

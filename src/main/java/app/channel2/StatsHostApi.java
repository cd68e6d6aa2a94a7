/*
 * Carries a BinaryMessenger and a suffix that the constructor always sets to empty, plus a
 * class-wide codec built lazily through ValueSupplier(4).
 */
package app.channel2;

import kotlin.Lazy;
import kotlin.LazyKt;
import io.flutter.plugin.common.BinaryMessenger;

public final class StatsHostApi {
    public final BinaryMessenger messenger;
    public final String channelNameSuffix;

    public StatsHostApi(final BinaryMessenger messenger) {
        this.messenger = messenger;
        this.channelNameSuffix = "";
    }

    public static final Lazy codec = LazyKt.lazy(new ValueSupplier(4));
}

package app.channel2;

import al.Lazy;
import bl.LazyFactory;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

public final class StatsHostApi {
    public final BinaryMessenger messenger;
    public final String channelNameSuffix;

    /**
     * Every instance gets the same suffix, so two instances on one messenger use identical channel
     * names.
     */
    public StatsHostApi(final BinaryMessenger messenger) {
        this.messenger = messenger;
        this.channelNameSuffix = "";
    }

    public static final Lazy codec = LazyFactory.k(() -> new StandardMessageCodec());
}

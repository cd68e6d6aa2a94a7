package app.channel2;

import al.Lazy;
import bl.LazyFactory;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

public final class CallHostApi {
    public final BinaryMessenger messenger;
    public final String channelNameSuffix;

    /**
     * All instances share one suffix, and the static codec below is shared too, so nothing here
     * varies per instance except the messenger.
     */
    public CallHostApi(final BinaryMessenger messenger) {
        this.messenger = messenger;
        this.channelNameSuffix = "";
    }

    public static final Lazy codec = LazyFactory.k(() -> new StandardMessageCodec());
}

package app.channel2;

import al.Lazy;
import bl.LazyFactory;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

public final class DeviceHostApi {
    public final BinaryMessenger messenger;
    public final String channelNameSuffix;

    /**
     * The suffix is fixed at construction and is the same for all instances, so channel names
     * cannot be separated per messenger user.
     */
    public DeviceHostApi(final BinaryMessenger messenger) {
        this.messenger = messenger;
        this.channelNameSuffix = "";
    }

    public static final Lazy codec = LazyFactory.k(() -> new StandardMessageCodec());
}

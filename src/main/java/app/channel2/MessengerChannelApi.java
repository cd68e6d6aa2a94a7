package app.channel2;

import io.flutter.plugin.common.BinaryMessenger;

public final class MessengerChannelApi {
    public final String prefix;
    public final BinaryMessenger messenger;

    /**
     * Shared by every instance and built through ValueSupplier kind 0, which yields PigeonMessageCodec(5).
     */
    public static final kotlin.Lazy codec = kotlin.LazyKt.lazy(new ValueSupplier(0));

    public MessengerChannelApi(BinaryMessenger messenger) {
        this.messenger = messenger;
        // The prefix is always empty, so channel names get no suffix.
        this.prefix = "";
    }
}

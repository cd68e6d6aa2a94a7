package app.channel2;

import io.flutter.plugin.common.BinaryMessenger;

public final class MessengerChannelApi {
    public final String prefix;
    public final BinaryMessenger messenger;

    /**
     * Shared by every instance and built through CodecFactory kind 29.
     */
    public static final al.m codec = bl.d0_2.k(new unnamed.CodecFactory(29));

    public MessengerChannelApi(BinaryMessenger messenger) {
        this.messenger = messenger;
        // The prefix is always empty, so channel names get no suffix.
        this.prefix = "";
    }
}

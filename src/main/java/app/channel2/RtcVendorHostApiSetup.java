/*
 * Registers, or clears, the Flutter message handler for the RtcVendorHostApi activate channel,
 * using a codec that is built lazily.
 */
package app.channel2;

import kotlin.Lazy;
import anim.keyframe.CountdownState;
import app.media3.DispatchAdapter;
import kotlin.LazyKt;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import unnamed.StringFormat;

public final class RtcVendorHostApiSetup {
    public static final RtcVendorHostApiSetup INSTANCE = new RtcVendorHostApiSetup();

    /**
     * The codec is built once, on the first getValue call, through ValueSupplier(3), and later
     * setUp calls reuse it.
     */
    public static final Lazy messageCodec = LazyKt.lazy(new ValueSupplier(3));

    public static void setUp(RtcVendorHostApiSetup receiver, BinaryMessenger binaryMessenger, CountdownState api) {
        String separatedMessageChannelSuffix = "";
        if (separatedMessageChannelSuffix.length() > 0) {
            separatedMessageChannelSuffix = "." + separatedMessageChannelSuffix;
        }

        // A non-empty suffix would be added after a dot, turning the name ...activate into
        // ...activate.suffix.
        BasicMessageChannel channel = new BasicMessageChannel<>(binaryMessenger, StringFormat.concat("dev.flutter.pigeon.rtc_sdk.RtcVendorHostApi.activate", separatedMessageChannelSuffix), (MessageCodec) messageCodec.getValue());

        // A non-null api gets a DispatchAdapter with index 11; a null api unregisters any handler
        // already on this channel.
        if (api != null) {
            channel.setMessageHandler(new DispatchAdapter(api, 11));
        } else {
            channel.setMessageHandler(null);
        }
    }
}

/*
 * Wires twelve named Flutter message channels to a CallScreenHost, or unregisters them, and all of
 * them share one lazily built codec. setUp builds each channel from the messenger, a fixed name,
 * an optional suffix and getCodec(). It then installs a CallChannelHandler that carries the host
 * and a selector value, or clears the handler when the host is null. The class keeps no mutable
 * state, and the messenger holds the registrations. Calling setUp again on the same messenger
 * therefore replaces the earlier handlers channel by channel.
 */
package app.channel2;

import kotlin.Lazy;
import kotlin.LazyKt;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import callscreen.CallScreenHost;

/** Registers the call screen and picture-in-picture host methods on their Pigeon channels. */
public final class PresentationHostApi {
    /**
     * Built on the first getValue through ValueSupplier(0). Kotlin's lazy defaults to synchronized
     * initialization, so concurrent first calls still receive one codec.
     */
    public static final Lazy codec = LazyKt.lazy(new ValueSupplier(0));

    /**
     * Single shared instance, also reachable as PresentationApis.presentationApi.
     */
    public static final PresentationHostApi instance = new PresentationHostApi();

    public static MessageCodec getCodec() {
        // Every call returns the same codec object, so all channels registered in setUp encode and
        // decode with one instance.
        return (MessageCodec) codec.getValue();
    }

    // The second handler argument selects the host method the channel forwards to.
    public static void setUp(PresentationHostApi host, BinaryMessenger messenger, CallScreenHost api) {
        // A non-empty suffix is joined to every channel name with a leading dot, and an empty one
        // leaves the names as written. The Dart side must build identical names, or its messages
        // find no handler.
        String channelSuffix = "" != null && !"".isEmpty() ? "." + "" : "";
        {
            // Each block creates its own local channel object, and only the messenger's
            // registration under this name outlives the block.
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.PresentationHostApi.presentCallScreen" + channelSuffix, getCodec());
            // With a non-null host the handler forwards incoming messages. With null,
            // setMessageHandler(null) removes whatever handler the messenger holds for this name,
            // so passing a null host tears down all twelve channels.
            if (api != null) {
                // The selector is not the channel's position in this method: this first channel
                // uses 3.
                channel.setMessageHandler(new CallChannelHandler(api, 3));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.PresentationHostApi.isCallScreenPresentedAndroid" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new CallChannelHandler(api, 6));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.PresentationHostApi.minimizeCallScreen" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new CallChannelHandler(api, 7));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.PresentationHostApi.restoreCallScreen" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new CallChannelHandler(api, 8));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.PresentationHostApi.dismissCallScreen" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new CallChannelHandler(api, 9));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.PresentationHostApi.updateCallScreenCallId" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new CallChannelHandler(api, 10));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.PresentationHostApi.setCallScreenMicrophoneMuted" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new CallChannelHandler(api, 11));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.PresentationHostApi.clearCallScreenCallState" + channelSuffix, getCodec());
            if (api != null) {
                // Across the twelve channels each value from 0 to 11 is used exactly once. This
                // channel takes 0 although it is registered eighth.
                channel.setMessageHandler(new CallChannelHandler(api, 0));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.PresentationHostApi.isPipSupported" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new CallChannelHandler(api, 1));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.PresentationHostApi.enterPip" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new CallChannelHandler(api, 2));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.PresentationHostApi.exitPip" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new CallChannelHandler(api, 4));
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            // Registered last, but the order of blocks has no effect, because each registration is
            // keyed only by its own channel name.
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.PresentationHostApi.setCallButtonLabels" + channelSuffix, getCodec());
            if (api != null) {
                channel.setMessageHandler(new CallChannelHandler(api, 5));
            } else {
                channel.setMessageHandler(null);
            }
        }
    }
}

/*
 * Registers, or clears, Flutter message handlers on four LiveStreamHostApi channels:
 * isLiveStreamSupported, joinLiveStream, renewLiveStreamToken and leaveLiveStream. setUp builds
 * each channel over the given BinaryMessenger with one shared codec, which is created lazily. Each
 * channel gets a CallMessageHandler2 that wraps the RtcChannelManager and has its own index from 0
 * to 3. A null api removes the handlers from all four channels instead.
 */
package app.channel2;

import agora.engine.RtcChannelManager;
import kotlin.Lazy;
import kotlin.LazyKt;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

public final class LiveStreamHostApiSetup {
    public static final LiveStreamHostApiSetup INSTANCE = new LiveStreamHostApiSetup();

    /**
     * Kotlin's lazy builds the codec once, on the first getValue call, and every channel built in
     * setUp then shares that one instance.
     */
    public static final Lazy messageCodec = LazyKt.lazy(() -> new unnamed.PigeonMessageCodec(4));

    public static void setUp(LiveStreamHostApiSetup receiver, BinaryMessenger binaryMessenger, RtcChannelManager api) {
        // A non-empty suffix gets a leading dot and is added to the end of every channel name, so
        // a suffix x turns ...joinLiveStream into ...joinLiveStream.x.
        String separatedMessageChannelSuffix = "";
        if (separatedMessageChannelSuffix.length() > 0) {
            separatedMessageChannelSuffix = "." + separatedMessageChannelSuffix;
        }

        BasicMessageChannel channel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.rtc_sdk.LiveStreamHostApi.isLiveStreamSupported" + separatedMessageChannelSuffix, (MessageCodec) messageCodec.getValue());

        // With a null api the handler is set to null, which unregisters any handler set earlier on
        // this channel name.
        if (api != null) {
            // The index given to CallMessageHandler2 differs for each channel, running 0 to 3 in
            // registration order; any change must keep each index paired with its channel name.
            channel.setMessageHandler(new CallMessageHandler2(api, 0));
        } else {
            channel.setMessageHandler(null);
        }

        BasicMessageChannel liveStreamJoinrequestChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.rtc_sdk.LiveStreamHostApi.joinLiveStream" + separatedMessageChannelSuffix, (MessageCodec) messageCodec.getValue());

        if (api != null) {
            liveStreamJoinrequestChannel.setMessageHandler(new CallMessageHandler2(api, 1));
        } else {
            liveStreamJoinrequestChannel.setMessageHandler(null);
        }

        BasicMessageChannel liveStreamTokenRequestChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.rtc_sdk.LiveStreamHostApi.renewLiveStreamToken" + separatedMessageChannelSuffix, (MessageCodec) messageCodec.getValue());

        if (api != null) {
            liveStreamTokenRequestChannel.setMessageHandler(new CallMessageHandler2(api, 2));
        } else {
            liveStreamTokenRequestChannel.setMessageHandler(null);
        }

        BasicMessageChannel liveStreamOfflineRequestChannel = new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.rtc_sdk.LiveStreamHostApi.leaveLiveStream" + separatedMessageChannelSuffix, (MessageCodec) messageCodec.getValue());

        if (api != null) {
            liveStreamOfflineRequestChannel.setMessageHandler(new CallMessageHandler2(api, 3));
        } else {
            liveStreamOfflineRequestChannel.setMessageHandler(null);
        }
    }
}

/*
 * Registers or clears the handlers for ten Flutter Pigeon message channels of UuRtcHostApi. setUp
 * opens each BasicMessageChannel on the given messenger with the shared lazy codec. It then
 * installs a CallApiHandler that wraps the RtcSession with a per-method kind number, or removes
 * the handler when the session is null.
 */
package app.channel2;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import app.rtc5.RtcSession;

public final class RtcHostApi {
    /**
     * Built on first access and then reused, so all ten channels opened by setUp share one codec
     * object.
     */
    public static final kotlin.Lazy codec$delegate = kotlin.LazyKt.lazy(new app.channel2.ValueSupplier(7));
    /**
     * Singleton passed as the self argument of setUp; setUp reads nothing from it.
     */
    public static final RtcHostApi INSTANCE = new RtcHostApi();

    /**
     * Casts the lazy value to MessageCodec; the first call runs ValueSupplier kind 7.
     */
    public static MessageCodec getCodec() {
        return (MessageCodec) codec$delegate.getValue();
    }

    /**
     * A null callApi unregisters all ten handlers, so this one method both attaches and detaches
     * the host API. Each channel name is the fixed Pigeon name plus the suffix computed below.
     */
    public static void setUp(RtcHostApi self, BinaryMessenger messenger, RtcSession callApi) {
        String prefix2 = "";
        String prefix1 = "";
        // prefix1 is the empty string, so its length is 0 and the else branch leaves prefix2
        // empty. A value such as "abc" would give the suffix ".abc".
        if (prefix1.length() > 0) {
            prefix2 = ".".concat(prefix1);
        } else {
            prefix2 = "";
        }
        BasicMessageChannel channel = new BasicMessageChannel(messenger, "dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.initialize" + prefix2, getCodec());
        if (callApi != null) {
            // Handler kinds run from 1 to 9 in channel order, and the tenth channel,
            // unsubscribeRemoteVideo, uses 0.
            channel.setMessageHandler(new app.channel2.CallApiHandler(callApi, 1));
        } else {
            // Passing null removes any handler registered earlier under this channel name.
            channel.setMessageHandler(null);
        }
        BasicMessageChannel channel2 = new BasicMessageChannel(messenger, "dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.dispose" + prefix2, getCodec());
        if (callApi != null) {
            channel2.setMessageHandler(new app.channel2.CallApiHandler(callApi, 2));
        } else {
            channel2.setMessageHandler(null);
        }
        BasicMessageChannel channel3 = new BasicMessageChannel(messenger, "dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.joinChannel" + prefix2, getCodec());
        if (callApi != null) {
            channel3.setMessageHandler(new app.channel2.CallApiHandler(callApi, 3));
        } else {
            channel3.setMessageHandler(null);
        }
        BasicMessageChannel channel4 = new BasicMessageChannel(messenger, "dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.leaveChannel" + prefix2, getCodec());
        if (callApi != null) {
            channel4.setMessageHandler(new app.channel2.CallApiHandler(callApi, 4));
        } else {
            channel4.setMessageHandler(null);
        }
        BasicMessageChannel channel5 = new BasicMessageChannel(messenger, "dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.renewToken" + prefix2, getCodec());
        if (callApi != null) {
            channel5.setMessageHandler(new app.channel2.CallApiHandler(callApi, 5));
        } else {
            channel5.setMessageHandler(null);
        }
        BasicMessageChannel channel6 = new BasicMessageChannel(messenger, "dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.muteLocalAudio" + prefix2, getCodec());
        if (callApi != null) {
            channel6.setMessageHandler(new app.channel2.CallApiHandler(callApi, 6));
        } else {
            channel6.setMessageHandler(null);
        }
        BasicMessageChannel channel7 = new BasicMessageChannel(messenger, "dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.muteLocalVideo" + prefix2, getCodec());
        if (callApi != null) {
            channel7.setMessageHandler(new app.channel2.CallApiHandler(callApi, 7));
        } else {
            channel7.setMessageHandler(null);
        }
        BasicMessageChannel channel8 = new BasicMessageChannel(messenger, "dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.setSpeakerOn" + prefix2, getCodec());
        if (callApi != null) {
            channel8.setMessageHandler(new app.channel2.CallApiHandler(callApi, 8));
        } else {
            channel8.setMessageHandler(null);
        }
        BasicMessageChannel channel9 = new BasicMessageChannel(messenger, "dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.subscribeRemoteVideo" + prefix2, getCodec());
        if (callApi != null) {
            channel9.setMessageHandler(new app.channel2.CallApiHandler(callApi, 9));
        } else {
            channel9.setMessageHandler(null);
        }
        BasicMessageChannel channel10 = new BasicMessageChannel(messenger, "dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.unsubscribeRemoteVideo" + prefix2, getCodec());
        if (callApi != null) {
            channel10.setMessageHandler(new app.channel2.CallApiHandler(callApi, 0));
        } else {
            channel10.setMessageHandler(null);
        }
    }
}

/*
 * Registers sixteen Flutter message channels for RTC calls. They are named
 * dev.flutter.pigeon.rtc_sdk.RtcHostApi.<method>, not after this class, and share one lazily
 * created codec taken from ValueSupplier(2). When the AgoraController is non-null, setUpRtcHostApi
 * gives each channel an RtcMethodHandler bound to that controller and a per-channel number. When
 * the controller is null, it clears all sixteen handlers. The numbers do not follow the order of
 * registration, so each number belongs to its channel name, not to its position in the method.
 */
package app.channel2;

import agora.engine.AgoraController;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

/**
 * RtcHostApi — Pigeon 기반 RTC 제어 채널.
 *
 * 채널명 형식: dev.flutter.pigeon.{pigeon_pkg}.{class}.{method}{suffix}
 * pigeon_pkg = "rtc_sdk", class = "RtcHostApi"
 */
public final class RtcHostApi2 {
    /**
     * Evaluated on the first getCodec call and then reused by every channel. Kotlin's default lazy
     * mode synchronizes that first evaluation, so concurrent callers still get one codec.
     */
    public static final kotlin.Lazy codec = kotlin.LazyKt.lazy(new ValueSupplier(2));
    public static final RtcHostApi2 INSTANCE = new RtcHostApi2();
    
    /**
     * Casts the shared lazy value to the MessageCodec type that BasicMessageChannel needs. The
     * first call is the one that creates it.
     */
    public static MessageCodec getCodec() {
        return (MessageCodec) codec.getValue();
    }
    
    /**
     * RtcHostApi 16개 메서드 채널에 핸들러를 연결한다.
     * streamProcess가 null이면 각 채널의 핸들러를 해제한다.
     */
    public static void setUpRtcHostApi(RtcHostApi2 api, BinaryMessenger messenger, AgoraController streamProcess) {
        // Appended to each name. Kept empty, it leaves names such as
        // dev.flutter.pigeon.rtc_sdk.RtcHostApi.initialize.
        String channelSuffix = "";
        // suffix가 비어 있지 않을 때만 '.'을 앞에 붙인다
        if ("".length() > 0) {
            channelSuffix = ".".concat("");
        }
        /* --- initialize --- */
        BasicMessageChannel ch0 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.initialize" + channelSuffix, getCodec());
        // initialize is paired with 7, not 0. The full mapping is: leaveChannel 0, renewToken 1,
        // muteLocalAudio 2, muteLocalVideo 3, setSpeakerOn 4, subscribeRemoteVideo 5,
        // unsubscribeRemoteVideo 6, initialize 7, enableDualStreamMode 8, setRemoteVideoStreamType
        // 9, setExternalVideoSource 10, pushExternalVideoFrame 11, createLocalRenderer 12,
        // createRemoteRenderer 13, dispose 14, joinChannel 15.
        if (streamProcess != null) {
            ch0.setMessageHandler(new RtcMethodHandler(streamProcess, 7));
        } else {
            // Without a controller, removing the handler means later initialize messages find
            // nothing registered on this side.
            ch0.setMessageHandler(null);
        }
        /* --- dispose --- */
        BasicMessageChannel ch1 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.dispose" + channelSuffix, getCodec());
        if (streamProcess != null) {
            // dispose carries 14 even though it is the second channel registered.
            ch1.setMessageHandler(new RtcMethodHandler(streamProcess, 14));
        } else {
            ch1.setMessageHandler(null);
        }
        /* --- joinChannel --- */
        BasicMessageChannel ch2 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.joinChannel" + channelSuffix, getCodec());
        if (streamProcess != null) {
            // joinChannel takes the highest number, 15. Each value from 0 to 15 is used exactly
            // once, so a new method would need 16 or above.
            ch2.setMessageHandler(new RtcMethodHandler(streamProcess, 15));
        } else {
            ch2.setMessageHandler(null);
        }
        /* --- leaveChannel --- */
        BasicMessageChannel ch3 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.leaveChannel" + channelSuffix, getCodec());
        if (streamProcess != null) {
            // leaveChannel starts the count at 0. From here through unsubscribeRemoteVideo, the
            // numbers rise by one per block.
            ch3.setMessageHandler(new RtcMethodHandler(streamProcess, 0));
        } else {
            ch3.setMessageHandler(null);
        }
        /* --- renewToken --- */
        BasicMessageChannel ch4 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.renewToken" + channelSuffix, getCodec());
        if (streamProcess != null) {
            ch4.setMessageHandler(new RtcMethodHandler(streamProcess, 1));
        } else {
            ch4.setMessageHandler(null);
        }
        /* --- muteLocalAudio --- */
        BasicMessageChannel ch5 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.muteLocalAudio" + channelSuffix, getCodec());
        if (streamProcess != null) {
            ch5.setMessageHandler(new RtcMethodHandler(streamProcess, 2));
        } else {
            ch5.setMessageHandler(null);
        }
        /* --- muteLocalVideo --- */
        BasicMessageChannel ch6 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.muteLocalVideo" + channelSuffix, getCodec());
        if (streamProcess != null) {
            ch6.setMessageHandler(new RtcMethodHandler(streamProcess, 3));
        } else {
            ch6.setMessageHandler(null);
        }
        /* --- setSpeakerOn --- */
        BasicMessageChannel ch7 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.setSpeakerOn" + channelSuffix, getCodec());
        if (streamProcess != null) {
            ch7.setMessageHandler(new RtcMethodHandler(streamProcess, 4));
        } else {
            ch7.setMessageHandler(null);
        }
        /* --- subscribeRemoteVideo --- */
        BasicMessageChannel ch8 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.subscribeRemoteVideo" + channelSuffix, getCodec());
        if (streamProcess != null) {
            ch8.setMessageHandler(new RtcMethodHandler(streamProcess, 5));
        } else {
            ch8.setMessageHandler(null);
        }
        /* --- unsubscribeRemoteVideo --- */
        BasicMessageChannel ch9 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.unsubscribeRemoteVideo" + channelSuffix, getCodec());
        if (streamProcess != null) {
            ch9.setMessageHandler(new RtcMethodHandler(streamProcess, 6));
        } else {
            ch9.setMessageHandler(null);
        }
        /* --- enableDualStreamMode --- */
        BasicMessageChannel ch10 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.enableDualStreamMode" + channelSuffix, getCodec());
        if (streamProcess != null) {
            // Numbering resumes at 8 after initialize's 7 and rises by one per block through
            // createRemoteRenderer at 13.
            ch10.setMessageHandler(new RtcMethodHandler(streamProcess, 8));
        } else {
            ch10.setMessageHandler(null);
        }
        /* --- setRemoteVideoStreamType --- */
        BasicMessageChannel ch11 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.setRemoteVideoStreamType" + channelSuffix, getCodec());
        if (streamProcess != null) {
            ch11.setMessageHandler(new RtcMethodHandler(streamProcess, 9));
        } else {
            ch11.setMessageHandler(null);
        }
        /* --- setExternalVideoSource --- */
        BasicMessageChannel ch12 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.setExternalVideoSource" + channelSuffix, getCodec());
        if (streamProcess != null) {
            ch12.setMessageHandler(new RtcMethodHandler(streamProcess, 10));
        } else {
            ch12.setMessageHandler(null);
        }
        /* --- pushExternalVideoFrame --- */
        BasicMessageChannel ch13 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.pushExternalVideoFrame" + channelSuffix, getCodec());
        if (streamProcess != null) {
            ch13.setMessageHandler(new RtcMethodHandler(streamProcess, 11));
        } else {
            ch13.setMessageHandler(null);
        }
        /* --- createLocalRenderer --- */
        BasicMessageChannel ch14 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.createLocalRenderer" + channelSuffix, getCodec());
        if (streamProcess != null) {
            ch14.setMessageHandler(new RtcMethodHandler(streamProcess, 12));
        } else {
            ch14.setMessageHandler(null);
        }
        /* --- createRemoteRenderer --- */
        BasicMessageChannel ch15 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.RtcHostApi.createRemoteRenderer" + channelSuffix, getCodec());
        if (streamProcess != null) {
            // Each name is registered on its own, so the blocks can be reordered without effect as
            // long as every name keeps its number.
            ch15.setMessageHandler(new RtcMethodHandler(streamProcess, 13));
        } else {
            ch15.setMessageHandler(null);
        }
    }
}

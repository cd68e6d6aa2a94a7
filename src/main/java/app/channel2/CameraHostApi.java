/*
 * Registers nine Flutter message channels for camera control. Each channel is named
 * dev.flutter.pigeon.rtc_sdk.CameraHostApi.<method>, and all of them share one lazily built codec.
 * When the CameraMediaManager is non-null, setUpCameraHostApi gives each channel its own
 * CameraMessageHandler holding that manager and a fixed index from 0 to 8. When the manager is
 * null, it clears all nine handlers instead. Setting a handler on a BinaryMessenger replaces any
 * handler already registered under that name, so a later call with null detaches every camera
 * channel set up by an earlier call.
 */
package app.channel2;

import app.media5.CameraMediaManager;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

/**
 * CameraHostApi — Pigeon 기반 카메라 제어 채널.
 *
 * BasicMessageChannel + MessageCodec으로 값을 주고받는다.
 *
 * 채널명 형식: dev.flutter.pigeon.{pigeon_pkg}.{class}.{method}{suffix}
 * pigeon_pkg = "rtc_sdk", class = "CameraHostApi"
 *
 * 9 메서드:
 *   startPreview, stopPreview, switchCamera, setEnabled, setResolution,
 *   setTorch, setExposureBias, setFocusPoint, getFacing
 */
public final class CameraHostApi {
    /**
     * Built on the first getValue and then reused, so every camera channel shares one
     * PigeonMessageCodec. Kotlin's default lazy mode synchronizes that first creation, so
     * concurrent first calls still produce a single codec.
     */
    public static final kotlin.Lazy codec = kotlin.LazyKt.lazy(() -> new unnamed.PigeonMessageCodec(1));
    public static final CameraHostApi INSTANCE = new CameraHostApi();
    
    /**
     * Casts the shared lazy value to the MessageCodec type that BasicMessageChannel needs. The
     * first call to this method is the one that creates the codec.
     */
    public static MessageCodec getCodec() {
        return (MessageCodec) codec.getValue();
    }
    
    /**
     * CameraHostApi 9개 메서드 채널에 핸들러를 연결한다.
     * sessionManager가 null이면 각 채널의 핸들러를 해제한다.
     */
    public static void setUpCameraHostApi(CameraHostApi api, BinaryMessenger messenger, CameraMediaManager sessionManager) {
        // Appended to every channel name. While it stays empty, each name ends at the method
        // itself, for example dev.flutter.pigeon.rtc_sdk.CameraHostApi.startPreview.
        String channelSuffix = "";
        // suffix가 비어 있지 않을 때만 '.'을 앞에 붙인다
        if ("".length() > 0) {
            channelSuffix = ".".concat("");
        }
        /* --- startPreview --- */
        BasicMessageChannel ch0 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.CameraHostApi.startPreview" + channelSuffix, getCodec());
        // The index runs in declaration order: 0 for startPreview, then stopPreview 1,
        // switchCamera 2, setEnabled 3, setResolution 4, setTorch 5, setExposureBias 6,
        // setFocusPoint 7 and getFacing 8. Each number is passed together with its channel name,
        // so it must stay paired with that name if the blocks are moved.
        if (sessionManager != null) {
            ch0.setMessageHandler(new CameraMessageHandler(sessionManager, 0));
        } else {
            // With a null manager, passing null removes whatever handler this messenger held for
            // the name, so later startPreview messages find nothing registered on this side.
            ch0.setMessageHandler(null);
        }
        /* --- stopPreview --- */
        BasicMessageChannel ch1 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.CameraHostApi.stopPreview" + channelSuffix, getCodec());
        if (sessionManager != null) {
            ch1.setMessageHandler(new CameraMessageHandler(sessionManager, 1));
        } else {
            ch1.setMessageHandler(null);
        }
        /* --- switchCamera --- */
        BasicMessageChannel ch2 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.CameraHostApi.switchCamera" + channelSuffix, getCodec());
        if (sessionManager != null) {
            ch2.setMessageHandler(new CameraMessageHandler(sessionManager, 2));
        } else {
            ch2.setMessageHandler(null);
        }
        /* --- setEnabled --- */
        BasicMessageChannel ch3 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.CameraHostApi.setEnabled" + channelSuffix, getCodec());
        if (sessionManager != null) {
            ch3.setMessageHandler(new CameraMessageHandler(sessionManager, 3));
        } else {
            ch3.setMessageHandler(null);
        }
        /* --- setResolution --- */
        BasicMessageChannel ch4 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.CameraHostApi.setResolution" + channelSuffix, getCodec());
        if (sessionManager != null) {
            ch4.setMessageHandler(new CameraMessageHandler(sessionManager, 4));
        } else {
            ch4.setMessageHandler(null);
        }
        /* --- setTorch --- */
        BasicMessageChannel ch5 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.CameraHostApi.setTorch" + channelSuffix, getCodec());
        if (sessionManager != null) {
            ch5.setMessageHandler(new CameraMessageHandler(sessionManager, 5));
        } else {
            ch5.setMessageHandler(null);
        }
        /* --- setExposureBias --- */
        BasicMessageChannel ch6 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.CameraHostApi.setExposureBias" + channelSuffix, getCodec());
        if (sessionManager != null) {
            ch6.setMessageHandler(new CameraMessageHandler(sessionManager, 6));
        } else {
            ch6.setMessageHandler(null);
        }
        /* --- setFocusPoint --- */
        BasicMessageChannel ch7 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.CameraHostApi.setFocusPoint" + channelSuffix, getCodec());
        if (sessionManager != null) {
            ch7.setMessageHandler(new CameraMessageHandler(sessionManager, 7));
        } else {
            ch7.setMessageHandler(null);
        }
        /* --- getFacing --- */
        BasicMessageChannel ch8 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.CameraHostApi.getFacing" + channelSuffix, getCodec());
        if (sessionManager != null) {
            // Last of the nine blocks. A new camera method needs its own name, an unused index and
            // the same null branch, so that teardown still clears every channel.
            ch8.setMessageHandler(new CameraMessageHandler(sessionManager, 8));
        } else {
            ch8.setMessageHandler(null);
        }
    }
}

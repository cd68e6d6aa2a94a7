/*
 * Registers four Flutter message channels for layout calls, each named
 * dev.flutter.pigeon.rtc_sdk.LayoutHostApi.<method>, all sharing one lazily built
 * PigeonMessageCodec. When the ConnectionSupport helper is non-null, setUpLayoutHostApi gives each
 * channel a PluginMessageHandler bound to that one helper, with indexes 0 to 3 in declaration
 * order. When the helper is null, it clears all four handlers. Registering again on the same
 * messenger replaces any earlier handlers under these names.
 */
package app.channel2;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import transport.support.ConnectionSupport;

/**
 * LayoutHostApi — Pigeon 기반 레이아웃 제어 채널.
 *
 * BasicMessageChannel + MessageCodec으로 값을 주고받는다.
 *
 * 채널명 형식: dev.flutter.pigeon.{pigeon_pkg}.{class}.{method}{suffix}
 * pigeon_pkg = "rtc_sdk", class = "LayoutHostApi"
 *
 * 4 메서드:
 *   applyLayout, clearLayout, updateSlotStatusText, updateSlotDisplayName
 */
public final class LayoutHostApi {
    public static final LayoutHostApi INSTANCE = new LayoutHostApi();
    /**
     * Created on the first getValue inside setUpLayoutHostApi and reused by all four channels
     * after that. There is no getter here, so each use casts the lazy value to MessageCodec
     * itself.
     */
    public static final kotlin.Lazy codec = kotlin.LazyKt.lazy(() -> new unnamed.PigeonMessageCodec(3));
    
    /**
     * LayoutHostApi 4개 메서드 채널에 핸들러를 연결한다.
     * helper가 null이면 각 채널의 핸들러를 해제한다.
     */
    public static void setUpLayoutHostApi(LayoutHostApi api, BinaryMessenger messenger, ConnectionSupport helper) {
        String channelSuffix = "";
        // suffix가 비어 있지 않을 때만 '.'을 앞에 붙인다
        if ("".length() > 0) {
            channelSuffix = ".".concat("");
        }
        /* --- applyLayout --- */
        BasicMessageChannel ch0 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.LayoutHostApi.applyLayout" + channelSuffix, (MessageCodec) codec.getValue());
        // applyLayout gets index 0. clearLayout, updateSlotStatusText and updateSlotDisplayName
        // follow with 1, 2 and 3, and each index travels with its channel name.
        if (helper != null) {
            ch0.setMessageHandler(new PluginMessageHandler(helper, 0));
        } else {
            // A null helper unregisters this name on the messenger, so layout messages sent to it
            // afterwards reach no handler here.
            ch0.setMessageHandler(null);
        }
        /* --- clearLayout --- */
        BasicMessageChannel ch1 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.LayoutHostApi.clearLayout" + channelSuffix, (MessageCodec) codec.getValue());
        if (helper != null) {
            ch1.setMessageHandler(new PluginMessageHandler(helper, 1));
        } else {
            ch1.setMessageHandler(null);
        }
        /* --- updateSlotStatusText --- */
        BasicMessageChannel ch2 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.LayoutHostApi.updateSlotStatusText" + channelSuffix, (MessageCodec) codec.getValue());
        if (helper != null) {
            ch2.setMessageHandler(new PluginMessageHandler(helper, 2));
        } else {
            ch2.setMessageHandler(null);
        }
        /* --- updateSlotDisplayName --- */
        BasicMessageChannel ch3 = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.rtc_sdk.LayoutHostApi.updateSlotDisplayName" + channelSuffix, (MessageCodec) codec.getValue());
        if (helper != null) {
            // Last of the four blocks. Any added layout method needs index 4 or higher and the
            // same null branch, so that teardown stays complete.
            ch3.setMessageHandler(new PluginMessageHandler(helper, 3));
        } else {
            ch3.setMessageHandler(null);
        }
    }
}

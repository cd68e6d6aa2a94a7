package app.channel2;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The Dart-side UuRtcFlutterApi: events are sent on
 * dev.flutter.pigeon.rtc_sdk.UuRtcFlutterApi.&lt;method&gt; through binaryMessenger.
 */
public final class RtcEventSender {
    public final BinaryMessenger binaryMessenger;
    /** Appended to channel names after a dot when non-empty; always empty here. */
    public final String messageChannelSuffix;

    public RtcEventSender(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
        this.messageChannelSuffix = "";
    }
}

package app.call.ui

import app.channel2.MessengerChannelApi
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec

/**
 * Tells Dart that a call-screen toggle changed: kind 0 reports whether the camera is now off,
 * any other kind whether the microphone is now muted. Dropped when no Flutter API is attached.
 */
class LongPairCRecord(val kind: Int, val value: Boolean) : () -> Any? {

    override fun invoke(): Any? {
        val api = PresentationState.flutterApi ?: return Unit
        val method = if (kind == 0) "onCallScreenCameraMuted" else "onCallScreenMicrophoneMuted"
        val channelName = "dev.flutter.pigeon.rtc_sdk.PresentationFlutterApi.$method" +
            if (api.prefix.length > 0) ".${api.prefix}" else ""
        @Suppress("UNCHECKED_CAST")
        val codec = MessengerChannelApi.codec.value as MessageCodec<Any?>
        BasicMessageChannel<Any?>(api.messenger, channelName, codec).send(listOf(value))
        return Unit
    }
}

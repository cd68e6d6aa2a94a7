package pigeon

import app.channel2.RtcHostApi
import io.flutter.plugin.common.MessageCodec

/** The rtc_sdk Pigeon codec the UU host and Flutter APIs share (RtcHostApi's). */
object PigeonCodecs {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun codec(): MessageCodec<Any?> = RtcHostApi.getCodec() as MessageCodec<Any?>
}

package app.rtc5

import app.channel2.ChannelReply
import app.channel2.RtcErrorEvent
import app.rtc2.SdpMapper
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec
import app.channel2.RtcHostApi
import app.rtc3.RtcSessionListener

/**
 * Errors that arrive after the session has joined are reported as join rejections instead of
 * onError.
 */
class ErrorReporter(val session: RtcSession) : RtcSessionListener {

    /** The call this listener tracks; SessionTask2 resets it when the session disconnects. */
    @JvmField val callState = rtc.CallState()

    /** The session's errors go to Flutter through [sendError]. */
    override fun onError(code: String, message: String, numericCode: Int) {
        sendError(numericCode, code, message)
    }

    /** rtc SDK 發生錯誤 → 透過 UuRtcFlutterApi.onError 回報 Flutter */
    fun sendError(aCode: Int, code: String, message: String) {
        // 已進頻道後的錯誤不打 onError,改走 onJoinChannelRejected
        if (session.joined) {
            session.notifyJoinRejected(aCode.toLong())
            return
        }
        val api = session.client
        // The event text is the code and the message joined by one space. The second field is
        // always null here.
        val bd = RtcErrorEvent(aCode.toLong(), null, "$code $message")
        val voidResult =
            SdpMapper(2)
        val suffix = api.messageChannelSuffix
        // A dot and the suffix are appended only when the suffix is non-empty. An empty suffix
        // leaves the bare channel name.
        val channelName =
            "dev.flutter.pigeon.rtc_sdk.UuRtcFlutterApi.onError" + (if (suffix.length > 0) ".$suffix" else "")
        val codec: MessageCodec<Any?> = RtcHostApi.getCodec()
        BasicMessageChannel(api.binaryMessenger, channelName, codec)
            .send(listOf(bd), ChannelReply(voidResult, channelName, 5))
    }
}

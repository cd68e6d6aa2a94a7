/*
 * Forwards the RTC session's listener callbacks to Flutter. Each callback builds an event object
 * and sends it on a Pigeon BasicMessageChannel. The channel is named after the UuRtcFlutterApi
 * method, plus ".suffix" when the client's messageChannelSuffix is not empty. Errors pass through
 * sendError, which reads the owning session's joined flag. While joined is true, an error becomes
 * a join rejection through session.notifyJoinRejected rather than an onError event. Joining a
 * channel also marks callState active and stamps its start time.
 */
package app.rtc5

import android.os.SystemClock
import app.channel2.ChannelReply
import app.channel2.JoinChannelSuccessEvent2
import app.channel2.RtcErrorEvent
import app.channel2.UuRemoteMediaStateChangedEvent
import app.channel2.UuUserEvent
import app.channel2.UuUserLeftEvent
import app.dispatch.DispatchLambda
import app.rtc2.SdpMapper
import app.rtc4.ConnectionState
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MessageCodec
import java.util.Locale
import pigeon.PigeonCodecs
import app.rtc3.RtcSessionListener
import rtc.RemoteAudioState
import rtc.RemoteStateReason
import rtc.RemoteVideoState

/**
 * One instance is built per RtcSession, which makes it the engine listener in joinChannel. It
 * keeps the owning session to reach its client, its joined flag and notifyJoinRejected.
 */
class ErrorReporter(val session: RtcSession) : RtcSessionListener {

    /** The call this listener tracks; SessionTask2 resets it when the session disconnects. */
    @JvmField val callState = rtc.CallState()

    /** The session's errors go to Flutter through [sendError]. */
    override fun onError(code: String, message: String, numericCode: Int) {
        sendError(numericCode, code, message)
    }

    /** The call is active from here until SessionTask2 resets [callState]. */
    override fun onJoinChannelSuccess(channel: String, userId: String) {
        callState.active = true
        // elapsedRealtime is monotonic, so call durations measured from startTime are not skewed
        // by wall-clock changes.
        callState.startTime = SystemClock.elapsedRealtime()
        send("onJoinChannelSuccess", JoinChannelSuccessEvent2(channel, userId, null))
    }

    override fun onConnectionStateChanged(state: ConnectionState) {
        DispatchLambda(state, 16).invoke(this)
    }

    override fun onPeerUserJoin(userId: String) {
        send("onUserJoined", UuUserEvent(userId))
    }

    /** The reason is the leave code (RtcCallCore.leaveReasonCode) as text. */
    override fun onRemotePeerLeave(code: Int, userId: String) {
        send("onUserLeft", UuUserLeftEvent(userId, code.toString()))
    }

    override fun onRemoteAudioStateChanged(state: RemoteAudioState, userId: String, reason: RemoteStateReason) {
        // Lowercasing with Locale.ROOT keeps the state text the same on every device locale. For
        // example, a hypothetical PLAYING constant always becomes "playing". The reason argument
        // is not forwarded.
        send("onRemoteAudioStateChanged", UuRemoteMediaStateChangedEvent(userId, state.name.lowercase(Locale.ROOT)))
    }

    override fun onRemoteVideoStateChanged(state: RemoteVideoState, userId: String, reason: RemoteStateReason) {
        send("onRemoteVideoStateChanged", UuRemoteMediaStateChangedEvent(userId, state.name.lowercase(Locale.ROOT)))
    }

    /** Sends [event] to UuRtcFlutterApi.[method], on a new channel as onError does. */
    private fun send(method: String, event: Any) {
        val api = session.client
        val suffix = api.messageChannelSuffix
        // With suffix "a" the name ends in "onUserJoined.a"; with an empty suffix it ends in
        // "onUserJoined", with no trailing dot.
        val channelName = "dev.flutter.pigeon.rtc_sdk.UuRtcFlutterApi.$method" + (if (suffix.length > 0) ".$suffix" else "")
        BasicMessageChannel(api.binaryMessenger, channelName, PigeonCodecs.codec())
            .send(listOf(event), ChannelReply(SdpMapper(2), channelName, 5))
    }

    /** rtc SDK 發生錯誤 → 透過 UuRtcFlutterApi.onError 回報 Flutter */
    fun sendError(aCode: Int, code: String, message: String) {
        // 已進頻道後的錯誤不打 onError,改走 onJoinChannelRejected
        if (session.joined) {
            // Only the numeric code reaches the rejection event; code and message are dropped.
            // notifyJoinRejected clears joined, so later errors take the onError path below.
            session.notifyJoinRejected(aCode.toLong())
            return
        }
        val api = session.client
        // The text field joins the two strings with a space. For example, code "E1" and message
        // "timeout" give "E1 timeout".
        val bd = RtcErrorEvent(aCode.toLong(), null, "$code $message")
        val voidResult =
            SdpMapper(2)
        val suffix = api.messageChannelSuffix
        val channelName =
            "dev.flutter.pigeon.rtc_sdk.UuRtcFlutterApi.onError" + (if (suffix.length > 0) ".$suffix" else "")
        val codec: MessageCodec<Any?> = PigeonCodecs.codec()
        BasicMessageChannel(api.binaryMessenger, channelName, codec)
            .send(listOf(bd), ChannelReply(voidResult, channelName, 5))
    }
}

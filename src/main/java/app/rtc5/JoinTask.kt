package app.rtc5

import app.channel2.SignalKind
import app.rtc3.ChannelConnectTask

/**
 * Joins [engine] to [channel] on the main thread (RtcSession.joinChannel). A join that throws is
 * reported to Flutter as onJoinChannelRejected, as long as the session is still in that channel.
 */
internal class JoinTask(
    val session: RtcSession,
    val engine: app.rtc3.RtcSession,
    val channel: String,
    val token: String,
    val userId: String,
    val expireAt: Long?,
) : () -> Any? {
    override fun invoke(): Any? {
        try {
            // The SignalKind argument only selects ChannelConnectTask's connect constructor.
            ChannelConnectTask(engine, channel, userId, token, SignalKind.STREAM0, expireAt).invoke()
        } catch (e: Throwable) {
            if (session.joined && session.channelName == channel) {
                // Codes as RtcSession reports them: 1002 invalid argument, 1005 invalid state,
                // 1000 anything else.
                val code = when (e) {
                    is IllegalArgumentException -> 1002L
                    is IllegalStateException -> 1005L
                    else -> 1000L
                }
                session.notifyJoinRejected(code)
            }
        }
        return Unit
    }
}

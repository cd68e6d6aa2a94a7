package agora.engine

import io.agora.rtc2.RtcConnection

/**
 * One joined live-stream channel. [sessionId] and [generation] tell the
 * current session apart from a stale one.
 */
data class LiveStreamSession(
    val appId: String,
    val channelId: String,
    val localUid: Long,
    val remoteUid: Long,
    val token: String,
    val sessionId: Long,
    val generation: Int,
    val connection: RtcConnection,
)

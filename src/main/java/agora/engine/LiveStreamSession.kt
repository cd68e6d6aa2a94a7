package agora.engine

import io.agora.rtc2.RtcConnection

/**
 * One joined live-stream channel. [sessionId] and [generation] tell the
 * current session apart from a stale one.
 */
data class LiveStreamSession(
    @JvmField
    val appId: String,
    @JvmField
    val channelId: String,
    @JvmField
    val localUid: Long,
    @JvmField
    val remoteUid: Long,
    @JvmField val token: String,
    @JvmField
    val sessionId: Long,
    @JvmField
    val generation: Int,
    @JvmField
    val connection: RtcConnection,
)

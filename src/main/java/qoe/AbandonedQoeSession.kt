/*
 * Session marker that startSession persists in the snapshot store, keyed by session id.
 */
package qoe

data class AbandonedQoeSession(
    val sessionId: String,
    val sessionType: SessionType,
    val startTs: Long,
    val latestSeq: Int,
    val reservedThroughSeq: Int,
)

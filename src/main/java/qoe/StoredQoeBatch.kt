/*
 * One stored outbox row: payload, event count, timestamps in milliseconds, priority.
 */
package qoe

internal data class StoredQoeBatch(
    val batchId: String,
    val payload: String,
    val eventCount: Int,
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val nextAttemptAtMs: Long,
    val priority: Int
)

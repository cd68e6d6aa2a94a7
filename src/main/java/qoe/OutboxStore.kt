package qoe

/** Durable store of prepared QoE batches and of the upload-authentication state. */
internal interface OutboxStore {
    /** Inserts a batch claimed by this store's owner; false for a duplicate or an evicted row. */
    fun enqueueBatch(batch: StoredQoeBatch): Boolean

    /** Moves an owned batch to a later attempt, keeping it alive past that attempt, and unclaims it. */
    fun rescheduleBatch(nextAttemptMs: Long, batchId: String): Boolean

    fun deleteBatch(batchId: String)

    fun getAuthState(): QoeAuthState

    fun recordAuthFailure(nowMs: Long, backoffsMs: LongArray): QoeAuthState

    fun clearAuthState()

    fun tryAcquireProbe(nowMs: Long): Boolean

    fun claimNextBatch(nowMs: Long): StoredQoeBatch?

    /** Unclaims an owned batch and sets its next attempt, leaving its expiry as it is. */
    fun releaseBatch(nextAttemptMs: Long, batchId: String): Boolean

    fun findNextAttemptMs(nowMs: Long): Long?
}

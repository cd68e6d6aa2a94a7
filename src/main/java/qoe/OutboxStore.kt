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

    // The same operations under the names the uploader calls them by.
    fun clearAuthSuspension() = clearAuthState()

    fun loadAuthState(): QoeAuthState = getAuthState()

    fun claimAuthProbe(nowMs: Long): Boolean = tryAcquireProbe(nowMs)

    fun suspendAuth(nowMs: Long, backoffsMs: LongArray): QoeAuthState = recordAuthFailure(nowMs, backoffsMs)

    fun tryDefer(nextAttemptMs: Long, batchId: String): Boolean = rescheduleBatch(nextAttemptMs, batchId)

    fun tryDeferUntil(nextAttemptMs: Long, batchId: String): Boolean = releaseBatch(nextAttemptMs, batchId)

    fun removeBatch(batchId: String) = deleteBatch(batchId)

    fun loadOutbox(nowMs: Long): StoredQoeBatch? = claimNextBatch(nowMs)

    fun nextOutboxDelayMs(nowMs: Long): Long? = findNextAttemptMs(nowMs)
}

package qoe

/** A record held in the queue, with the time it was enqueued and the install id. */
data class QoeQueuedRecord(
    @JvmField
    val record: QoeRecord,
    val enqueuedAtMs: Long,
    val installId: String,
)

package qoe

/** Why records were dropped before or after queueing; counted per reason by QoeCounters. */
enum class QoeDropReason {
    /** The runtime was released before the record arrived. */
    RUNTIME_RELEASED,

    /** Collection is switched off or has no app key. */
    COLLECTION_DISABLED,

    /** The batch stayed unsent past its retry window. */
    RETRY_EXPIRED,

    /** The server rejected the batch for good. */
    POISON_BATCH,

    /** Every allowed upload attempt failed. */
    RETRY_ATTEMPTS_EXHAUSTED,

    /** The in-memory outbox was full, so its oldest record made room. */
    QUEUE_FULL,
}

/** [QoeDropReason] as the uploader names it. */
typealias HttpRequestData = QoeDropReason

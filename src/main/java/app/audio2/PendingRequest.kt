package app.audio2

/**
 * One request queued on an [AudioSession]: its sequence number, the session generation when it
 * was queued, whether it was refused rather than queued when the queue was full, and the work to run.
 */
class PendingRequest(
    val sequence: Long,
    val generation: Long,
    val rejectWhenBusy: Boolean,
    val action: () -> Any?,
)

package qoe

/** What QoeUploader.handleResult decided to do with a batch whose upload failed. */
internal sealed class QoeUploadOutcome

/** The batch's retry window ran out before this result arrived. */
internal object RetryWindowExpired : QoeUploadOutcome()

/** The server answered 401 or 403. */
internal object AuthenticationRejected : QoeUploadOutcome()

/** A transport failure while this process held the auth probe. */
internal object AuthProbeFailed : QoeUploadOutcome()

/** A retryable failure on the batch's last allowed attempt. */
internal object RetryAttemptsExhausted : QoeUploadOutcome()

/** A failure that no retry can fix; the batch is dropped. */
internal object DropPoisonBatch : QoeUploadOutcome()

/** A retryable failure: send again after delayMs. */
internal data class ScheduleRetry(val delayMs: Long) : QoeUploadOutcome()

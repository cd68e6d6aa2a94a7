package app.rtc3

/**
 * A retryable failure whose phase defaults to WHIP_POST when not given.
 */
data class TransientFailure(
    val detail: String,
    val cause: Exception? = null,
    val errorCode: String,
    val phase: String = "WHIP_POST",
    val httpStatus: Int? = null,
    val classificationSource: String,
    val transportDetailCode: String,
    val serverRequestId: String? = null,
) : WhipFailure

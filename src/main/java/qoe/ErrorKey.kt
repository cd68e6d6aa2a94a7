package qoe

/** Identifies one failure for de-duplication: upper-cased event name plus failure id. */
data class ErrorKey(
    val eventName: String,
    val failureId: String,
)

package app.rtc3

/**
 * Request outcome with an optional message and cleartext-blocked and cancelled flags.
 */
data class Failure(
    val message: String?,
    val cleartextBlocked: Boolean,
    val cancelled: Boolean,
) : RequestResult

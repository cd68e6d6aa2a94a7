package app.rtc3

/**
 * Config request outcome with an optional message and cleartext-blocked and cancelled flags.
 */
data class FetchFailure(
    val message: String?,
    val cleartextBlocked: Boolean,
    val cancelled: Boolean,
) : ConfigResult

package app.rtc3

/**
 * As a data class, sources with equal url, config and token compare equal.
 */
internal data class WhepReconnectSource(
    val url: String,
    val config: WhepConfig,
    val authToken: String? = null
)

/*
 * Immutable value holding a URL, a WhepConfig and an optional auth token that defaults to null.
 */
package app.rtc3

internal data class WhepReconnectSource(
    @JvmField
    val url: String,
    @JvmField
    val config: WhepConfig,
    val authToken: String? = null
)

/*
 * Pairs an RtcCallCore client with a Long callback generation value.
 */
package app.rtc4

internal data class PreparedCall(
    val client: RtcCallCore,
    val callbackGeneration: Long
)

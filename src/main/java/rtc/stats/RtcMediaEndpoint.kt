/*
 * Address of a media endpoint, with an optional port and protocol.
 */
package rtc.stats

data class RtcMediaEndpoint(
    val address: String,
    val port: Int?,
    val protocol: String?
)

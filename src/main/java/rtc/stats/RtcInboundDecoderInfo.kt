/*
 * Decoder details for an inbound stream; both fields may be null.
 */
package rtc.stats

data class RtcInboundDecoderInfo(
    val implementation: String?,
    val isHardware: Boolean?
)

/*
 * Inbound packet counts per stream; the nack and retransmission counts may be null.
 */
package rtc.stats

data class RtcInboundPacketCounters(
    val packetsReceived: Long,
    val packetsLost: Long,
    val nackCount: Long?,
    val retransmittedPacketsReceived: Long?
)

/*
 * Outbound packet counts; the retransmitted count may be null.
 */
package rtc.stats

data class RtcOutboundPacketCounters(
    val packetsSent: Long,
    val retransmittedPacketsSent: Long?
)

/*
 * Remote inbound counts keyed by an outbound id, with optional round-trip totals.
 */
package rtc.stats

data class RtcRemoteInboundPacketCounters(
    val outboundId: String,
    val packetsLost: Long,
    val roundTripTimeMeasurements: Long?,
    val totalRoundTripTime: Double?
)

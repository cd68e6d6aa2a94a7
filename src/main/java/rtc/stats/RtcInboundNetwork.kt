/*
 * Inbound loss, jitter per media kind, packet deltas and counters by key.
 */
package rtc.stats

data class RtcInboundNetwork(
    val lossPercent: Double?,
    val jitterMs: Double?,
    val audioJitterMs: Double?,
    val videoJitterMs: Double?,
    val rtcLostPacketsDelta: Long?,
    val rtcResidualLostPacketsDelta: Long?,
    val rtcTotalPacketsDelta: Long?,
    val packetsAdvanced: Boolean,
    val counters: Map<String, RtcInboundPacketCounters>
)

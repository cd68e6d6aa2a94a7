/*
 * Describes uplink network health: round-trip time, loss percentages, packet deltas, and keyed
 * outbound and remote-inbound counters.
 */
package rtc.stats

import java.util.LinkedHashMap

/**
 * The counter maps are LinkedHashMap, so they keep their keys in insertion order.
 */
data class RtcUplinkNetwork(
    val rttMs: Double?,
    val remoteLossPercent: Double?,
    val retransmissionLossPercent: Double?,
    val rtcLostPacketsDelta: Long?,
    val rtcTotalPacketsDelta: Long?,
    val feedbackPresent: Boolean,
    val feedbackUpdated: Boolean,
    val outboundCounters: LinkedHashMap<String, RtcOutboundPacketCounters>,
    val remoteInboundCounters: LinkedHashMap<String, RtcRemoteInboundPacketCounters>
)

/*
 * Immutable snapshot of one network measurement: uplink and downlink packet counts, RTT, jitter
 * and bitrates, plus flags about feedback, downlink packet progress and stalled video. Nullable
 * fields may be absent.
 */
package app.rtc4

data class RtcNetworkQualitySample(
    val uplinkLostPackets: Long?,
    val uplinkTotalPackets: Long?,
    val downlinkLostPackets: Long?,
    val downlinkResidualLostPackets: Long?,
    val downlinkTotalPackets: Long?,
    val rttMs: Double?,
    val downlinkJitterMs: Double?,
    val uplinkTargetBitrateBps: Double?,
    val uplinkMaxBitrateBps: Double?,
    val uplinkVideoBitrateKbps: Int,
    val uplinkFeedbackPresent: Boolean,
    val uplinkFeedbackUpdated: Boolean,
    val downlinkPacketsAdvanced: Boolean,
    val downlinkVideoStalled: Boolean?
)

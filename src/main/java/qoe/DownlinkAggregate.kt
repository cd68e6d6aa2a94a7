package qoe

/** Aggregated downlink media statistics. */
data class DownlinkAggregate(
    val videoBitrateKbps: Int,
    val audioBitrateKbps: Int,
    val fps: Double?,
    val width: Int?,
    val height: Int?,
    val packetLossRate: Double?,
    val countersBySource: Map<String, CounterState>,
)

/*
 * Groups uplink and downlink stats, round-trip time and extras into one snapshot.
 */
package rtc.stats

/**
 * timestampMs defaults to wall-clock time when the snapshot is built.
 */
data class RtcStatsSnapshot(
    val timestampNs: Long,
    @JvmField
    val uplink: DirectionStats,
    val downlink: DirectionStats,
    @JvmField
    val rttMs: Double?,
    @JvmField
    val extras: Map<String, Any?>,
    val timestampMs: Long = System.currentTimeMillis(),
    val isLoading: Boolean = false
)

package rtc.stats

import app.rtc3.UUVideoDecoderInfo

/**
 * packetLossRatePct takes packetLossRate's value unless passed explicitly. Bitrates are non-null
 * Ints, while every other metric is nullable and can be absent.
 */
data class DirectionStats(
    val fps: Double?,
    val width: Int?,
    val height: Int?,
    val videoBitrateKbps: Int,
    val audioBitrateKbps: Int,
    val videoCodec: String?,
    val audioCodec: String?,
    val packetLossRate: Double?,
    val framesDecoded: Long?,
    val framesEncoded: Long?,
    val freezeCount: Long? = null,
    val totalFreezesDurationMs: Long? = null,
    val interruptionCount: Long? = null,
    val totalInterruptionDurationMs: Long? = null,
    val qualityLimitationReason: String? = null,
    val videoDecoder: String? = null,
    val isHardwareDecode: Boolean? = null,

    val packetLossRatePct: Double? = packetLossRate,
    val freezeCountDelta: Long? = null,
    val freezeDurationMsDelta: Long? = null,
    val totalFreezeCount: Long? = null,
    val totalFreezeDurationMs: Long? = null,
    val videoDecoderInfo: UUVideoDecoderInfo? = null,
)

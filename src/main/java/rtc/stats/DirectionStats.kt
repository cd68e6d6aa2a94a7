/*
 * Carries one direction's media statistics as an immutable value: frame rate, size, bitrates,
 * codecs, loss, freezes and decoder details.
 */
package rtc.stats

import app.rtc3.UUVideoDecoderInfo

/**
 * Only the two bitrates cannot be null; packetLossRatePct defaults to the value passed as
 * packetLossRate, so the two agree unless a caller sets them apart.
 */
data class DirectionStats(
    @JvmField
    val fps: Double?,
    @JvmField
    val width: Int?,
    @JvmField
    val height: Int?,
    @JvmField
    val videoBitrateKbps: Int,
    @JvmField
    val audioBitrateKbps: Int,
    @JvmField
    val videoCodec: String?,
    @JvmField
    val audioCodec: String?,
    val packetLossRate: Double?,
    val framesDecoded: Long?,
    @JvmField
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

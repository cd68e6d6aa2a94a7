package qoe

/**
 * Accumulated evidence for one band and reason: total time and number of windows, first and last
 * timestamps, and the largest measured value with its threshold and unit.
 */
class QualityEvidence(
    var durationMs: Long,
    var count: Int,
    var firstTs: Long,
    var lastTs: Long,
    var value: Double?,
    var threshold: Double?,
    var unit: MetricUnit?,
)

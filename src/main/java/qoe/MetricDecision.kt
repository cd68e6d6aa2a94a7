package qoe

/**
 * One quality verdict. quality is null when the metric could not be judged (eligible false); value,
 * threshold and unit describe the measurement that decided the band.
 */
data class MetricDecision(
    val quality: Quality2?,
    val reason: QualityReason,
    val eligible: Boolean,
    val value: Double?,
    val threshold: Double?,
    val unit: MetricUnit?,
)

/*
 * Groups the send, receive and window metric decisions into one value.
 */
package qoe

internal data class QoeQualityDecision(
    val send: MetricDecision,
    val recv: MetricDecision,
    val window: MetricDecision
)

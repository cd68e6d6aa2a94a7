/*
 * Groups client and quality policies with live jitter and VOD checkpoint durations.
 */
package qoe

data class QoePolicySnapshot(
    val client: QoeClientPolicy,
    val quality: QoeQualityPolicy,
    val liveJitterMs: Long,
    val vodCheckpointMs: Long,
) {

}

/*
 * Holds client sampling, upload, batching and retry settings, tagged with a policy version string.
 */
package qoe

data class QoeClientPolicy(
    val sampleIntervalMs: Long,
    val uploadIntervalMs: Long,
    val batchSize: Int,
    val sampleMode: MultiFieldRecord,
    val maxAttempts: Int,
    val retryWindowMs: Long,
    val retryMaxDelayMs: Long,
    val policyVersion: String
)

/*
 * Holds one quality policy: a version; fair, poor and bad thresholds for round-trip time, loss,
 * freeze and first-frame time; a startup toggle; a validity window; and a degraded flag.
 */
package qoe

data class QoeQualityPolicy(
    val version: String,
    val rttFairMs: Double,
    val rttPoorMs: Double,
    val rttBadMs: Double,
    val lossFairPct: Double,
    val lossPoorPct: Double,
    val lossBadPct: Double,
    val freezeFairPct: Double,
    val freezePoorPct: Double,
    val freezeBadPct: Double,
    val startupQualityEnabled: Boolean,
    val firstFrameFairMs: Double,
    val firstFramePoorMs: Double,
    val firstFrameBadMs: Double,
    val effectiveAtMs: Long,
    val expiresAtMs: Long,
    val ruleDegraded: Boolean,
) {
    companion object {
        /**
         * Accepts 1 to 64 letters, digits, dots, underscores or hyphens, and nothing else.
         */
        val VERSION_PATTERN = Regex("[A-Za-z0-9._-]{1,64}")
    }
}

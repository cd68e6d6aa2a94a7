/*
 * Immutable settings for a live countdown: its deadline in epoch milliseconds, total seconds, text
 * style, colors and placement sizes.
 */
package agora.engine

import java.util.ArrayList

data class LiveCountdownConfig(
    val deadlineEpochMs: Long,
    val totalSeconds: Double,
    val textScale: Double,
    val fontFamily: String?,
    val colors: ArrayList<Any>,
    val left: Double,
    val bottom: Double,
    val size: Double,
    val innerSize: Double,
    val strokeWidth: Double,
)

package agora.engine

import kotlin.math.ceil

/**
 * The countdown a [CountdownView] shows: [value] is the overlay's config and [extra] the deadline
 * on the elapsed-realtime clock (ms), both null while no countdown is set.
 */
class CountdownTimerState {
    @JvmField var value: LiveCountdownConfig? = null
    @JvmField var extra: Double? = null

    /**
     * The countdown as it stands at [nowElapsed] (elapsed-realtime ms), or null without a config or
     * deadline. Seconds round up, so 4.2 s left shows 5; the color index is 0 while running, 1 in
     * the last [WARNING_SECONDS] seconds and 2 once the countdown has stopped at zero.
     */
    fun sampleAt(nowElapsed: Long): LiveCountdownSample? {
        val config = value ?: return null
        val deadline = extra ?: return null
        val remainingMs = ceil(deadline - nowElapsed).toLong().coerceAtLeast(0L)
        val seconds = (remainingMs + 999L) / 1000L
        val totalMs = config.totalSeconds * 1000.0
        val progress = if (totalMs > 0.0) (remainingMs / totalMs).coerceIn(0.0, 1.0) else 0.0
        val colorIndex = when {
            remainingMs == 0L -> 2
            seconds <= WARNING_SECONDS -> 1
            else -> 0
        }
        // Time until the shown number changes: 4200 ms left gives 200 ms (5 becomes 4).
        val nextNumberDelayMs = if (remainingMs == 0L) 0L else remainingMs - (seconds - 1L) * 1000L
        return LiveCountdownSample(seconds, progress, colorIndex, remainingMs, nextNumberDelayMs)
    }

    companion object {
        const val WARNING_SECONDS = 10L
    }
}

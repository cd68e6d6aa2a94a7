package qoe

import kotlin.random.Random

/** Randomises retry and suspension delays so clients do not retry in step. */
internal class BackoffJitter(private val random: Random = Random.Default) {
    /** "Equal jitter": half the delay fixed, half random, at least 1 ms. 1000 gives 500..1000. */
    fun jitteredDelay(delayMs: Long): Long {
        if (delayMs <= 1L) return 1L
        val half = delayMs / 2
        return (half + random.nextLong(delayMs - half + 1)).coerceAtLeast(1L)
    }

    /** Spreads the delay by up to 10 % either way; 600000 gives 540000..660000. */
    fun tenPercentJitter(delayMs: Long): Long {
        if (delayMs <= 0L) return 0L
        val spread = delayMs / 10
        return delayMs - spread + random.nextLong(2 * spread + 1)
    }
}

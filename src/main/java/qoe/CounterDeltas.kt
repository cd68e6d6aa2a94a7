package qoe

/** Audio and video freeze counter deltas. */
data class CounterDeltas(
    val audioFreezeMs: Long?,
    val videoFreezeMs: Long?,
)

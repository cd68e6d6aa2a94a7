package qoe

/** Audio and video freeze counters with the time each was observed. */
data class CounterState(
    val audioFreezeMs: Long?,
    val audioObservedAtNs: Long?,
    val videoFreezeMs: Long?,
    val videoObservedAtNs: Long?,
)

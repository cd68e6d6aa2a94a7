package app.timing

/** A clock that only moves forward, read in microseconds. */
interface MonotonicClock {
    fun monotonicTimeUs(): Long
}

package app.time

/** Source of the monotonic time since boot, in milliseconds. */
interface ElapsedClock {
    fun elapsedRealtime(): Long
}

package common

/** Wall-clock time, in milliseconds since the epoch. */
class WallClock {
    fun getTime(): Long = System.currentTimeMillis()
}

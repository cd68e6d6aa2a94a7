package locks

import android.os.PowerManager

/**
 * Stand-in: the state of play-services' WakeLock that its timeout task reads (private in the
 * library): the system wake lock it counts holds on, its tag and the count.
 */
class TimedLock(private val wakeLock: PowerManager.WakeLock, @JvmField val tag: String) {
    @JvmField
    val lock = Any()

    @JvmField
    var holdCount = 0

    fun isHeld(): Boolean = wakeLock.isHeld

    /** Forgets every hold; the system wake lock is left as it is. */
    fun clearHolds() {
        synchronized(lock) { holdCount = 0 }
    }

    /** Drops one hold; the system wake lock is released with the last. */
    fun release() {
        synchronized(lock) {
            if (holdCount > 0) holdCount--
            if (holdCount == 0 && wakeLock.isHeld) wakeLock.release()
        }
    }
}

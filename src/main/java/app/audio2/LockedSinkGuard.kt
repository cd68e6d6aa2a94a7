/*
 * Guards one AudioPlayer. It records the frame at which playback started plus two backoff
 * trackers, all changed under a ReentrantLock. releaseLocked resets them and can be called again.
 * close resets them for good, and after close every later release does nothing.
 */
package app.audio2

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class LockedSinkGuard(val sink: AudioPlayer) : AutoCloseable {
    val lock = ReentrantLock()
    val owner = Any()
    @Volatile var startedAt = -1L
    var released = false
    var lastAt = 0L
    val first = BackoffTracker()
    val second = BackoffTracker()

    /**
     * Valid only with a non-negative start and frame count. Example: started 100_000, current
     * 90_000 → 10_000 ≤ 20_000 and −10_000 < 200_000 → valid. With current 300_000 the gap of
     * 200_000 is not below 200_000, so it is invalid. Reads are done without taking the lock.
     */
    fun isFocusValid(): Boolean {
        val started = startedAt
        val current = sink.getFrameCount()
        return started >= 0L &&
            current >= 0L &&
            started - current <= 20_000L &&
            current - started < 200_000L
    }

    fun releaseLocked(push: Boolean) {
        lock.withLock {
            // After close, a release leaves all state and the sink untouched.
            if (released) return
            startedAt = -1L
            first.reset()
            second.reset()

            val launched = sink.readPosition(push)
            // `lastAt` counts only pushed plays where `readPosition` returned non-zero.
            if (push && launched != 0L) {
                lastAt++
            }
        }
    }

    override fun close() {
        lock.withLock {
            if (released) return
            released = true
            startedAt = -1L
            first.reset()
            second.reset()
            // close always passes false, so it never increments lastAt.
            sink.readPosition(false)
        }
    }

}

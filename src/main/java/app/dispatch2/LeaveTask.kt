package app.dispatch2

import java.util.concurrent.CountDownLatch

/**
 * Holds the queue's consumer thread while one request runs: finish() waits until release() is
 * called, so requests run one at a time.
 */
class LeaveTask {
    private val released = CountDownLatch(1)

    fun release() {
        released.countDown()
    }

    fun finish() {
        released.await()
    }
}

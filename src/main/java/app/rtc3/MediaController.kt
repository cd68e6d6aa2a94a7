package app.rtc3

import android.os.Looper
import app.webrtc.capture.VideoSourceException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Declares the external video source of a session's engine ([RtcSession.mediaController]): the
 * engine then takes its video from pushed frames. The work runs on the main thread; a caller on
 * another thread waits for it. Once released, declarations are refused.
 */
class MediaController(private val session: RtcSession) {
    @Volatile
    private var released = false

    fun setReleased(released: Boolean) {
        this.released = released
    }

    /**
     * Throws [VideoSourceException] with CANCELLED when the declaration did not run (released, or
     * withdrawn after the wait ran out) and with STARTED when it was still running then.
     */
    fun declare() {
        if (released) throw VideoSourceException(DeclareOutcome.CANCELLED)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply()
            return
        }
        val step = AtomicInteger(PENDING)
        val done = CountDownLatch(1)
        var failure: Throwable? = null
        session.mainHandler.post {
            // A declaration withdrawn by the waiting caller never runs.
            if (step.compareAndSet(PENDING, RUNNING)) {
                try {
                    apply()
                } catch (t: Throwable) {
                    failure = t
                } finally {
                    done.countDown()
                }
            }
        }
        val finished = try {
            done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        if (!finished) {
            throw VideoSourceException(
                if (step.compareAndSet(PENDING, CANCELLED)) DeclareOutcome.CANCELLED else DeclareOutcome.STARTED,
            )
        }
        failure?.let { throw it }
    }

    private fun apply() {
        if (released) throw VideoSourceException(DeclareOutcome.CANCELLED)
        session.checkNotReleased()
        val engine = session.engine
        engine.externalVideoSource = true
        val controller = engine.videoSourceController
        if (!controller.closed) {
            controller.externalEnabled = true
            controller.reconcile()
        }
        engine.syncQoeMediaState()
    }

    private companion object {
        const val PENDING = 0
        const val RUNNING = 1
        const val CANCELLED = 2
        const val TIMEOUT_MS = 3000L
    }
}

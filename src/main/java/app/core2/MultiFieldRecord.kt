/*
 * Bundles many one-argument function references into one class. kind chooses the body that invoke
 * runs, and receiver is the object that body works on. The bodies complete a job node
 * exceptionally, forward replies, run work on a main handler, toggle an RTC external video source,
 * probe a slot over HTTP within a time budget, schedule capture recovery, draw random delays,
 * report photo capture errors and record a capturer's first error. Each body casts p1 and receiver
 * to the types it expects, so pairing a kind with the wrong argument throws ClassCastException.
 */
package app.core2

import android.widget.Toast
import androidx.camera.core.ImageCaptureException
import app.reply.ReplyHandler
import app.rtc3.ConnectionHandle
import app.rtc3.FailureKind
import app.rtc3.MainHandlerHolder
import app.rtc3.Reply
import app.rtc3.RtcSession
import app.rtc4.CaptureRecoveryTask
import app.rtc4.RoomPublishController
import app.webrtc.capture.ExternalVideoCapturer
import camera.CameraController
import com.umiteam.app.R
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.util.concurrent.ThreadLocalRandom
import tasks.InvokeRunnable
import tasks.ToastTask

class MultiFieldRecord(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String?,
    signature: String?,
    flags: Int,
    @JvmField
    val kind: Int,
) : kotlin.jvm.internal.FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> run {
            val cause = p1 as Throwable
            with(receiver as DisposableJobNode) {
                completeExceptionally(cause)
            }
        }

        // Kind 1 hands p1 to handle, while kinds 2, 3 and 4 hand it to consume.
        1 -> {
            ReplyHandler.handle(p1)
            Unit
        }
        2, 3, 4 -> {
            ReplyHandler.consume(p1)
            Unit
        }
        5 -> run {
            val runnable = p1 as () -> Any?
            val helper = receiver as MainHandlerHolder
            val handler = helper.mainHandler
            // The block runs inline when there is no handler or post returns false, so it still
            // runs when it cannot be queued.
            if (handler == null || !handler.post(InvokeRunnable(runnable, 5))) runnable()
        }

        6 -> run {
            val disable = p1 as Boolean
            val session = receiver as RtcSession
            session.checkOpen()
            val engine = session.engine
            engine.externalVideoSource = disable
            val source = engine.videoSourceController
            check(!source.closed) { "RTC video source is closed" }
            source.externalEnabled = disable
            // Without meta, the last attempt and error message are cleared before reconcile, so
            // old failure details are not carried into the new state.
            if (source.meta == null) {
                source.lastAttempt = null
                source.errorMessage = null
            }
            source.reconcile()
            Unit
        }

        7 -> run {
            val listener = p1 as () -> Unit
            (receiver as session.RtcSession).addVideoSourceListener(listener)
        }

        8 -> with(receiver as ConnectionHandle) {
            val timeout = (p1 as Number).toInt()
            val localOwner = `$owner`
            val trackedConnection = connection
            val disposed = closed

            // A closed slot fails with IllegalStateException both before binding and again after
            // binding.
            check(!disposed.get()) { "slot is closed" }

            val httpConnection = scope(localOwner.url) as HttpURLConnection
            // Binds this connection as the one in flight. It fails at once if another connection
            // is bound, and it loops only while the slot reads empty again after a failed CAS.
            while (true) {
                if (trackedConnection.compareAndSet(null, httpConnection)) break
                if (trackedConnection.get() != null) error("slot bind already in flight")
            }

            try {
                val startedAtNanos = System.nanoTime()
                check(!disposed.get()) { "slot is closed" }
                httpConnection.requestMethod = "POST"
                httpConnection.instanceFollowRedirects = false
                // A timeout of zero or less becomes 1 ms, because a zero timeout means no timeout
                // for URLConnection.
                httpConnection.connectTimeout = timeout.coerceAtLeast(1)
                httpConnection.readTimeout = timeout.coerceAtLeast(1)
                httpConnection.useCaches = false
                localOwner.hostHeader?.let { httpConnection.setRequestProperty("Host", it) }
                httpConnection.setRequestProperty("Content-Length", "0")
                httpConnection.connect()

                // The read timeout is cut to what is left of the budget. With a timeout of 3000 ms
                // and a connect that takes 1200 ms, reads get 1800 ms; if nothing is left,
                // SocketTimeoutException is thrown.
                val remainingMillis =
                    timeout - ((System.nanoTime() - startedAtNanos) / 1_000_000)
                if (remainingMillis <= 0L) throw SocketTimeoutException("slot budget exhausted")
                httpConnection.readTimeout = minOf(remainingMillis, Int.MAX_VALUE.toLong()).toInt()

                val code = httpConnection.responseCode
                val header = httpConnection.getHeaderField("X-Webrtc-Slot-Source")
                // Codes 400 and 404 map to UNSUPPORTED, and 401 and 403 to AUTH_FAILED. Any 2xx
                // code is split by the source header: live or pending, ignoring case and spaces; a
                // missing or other value is UNKNOWN. Every other code maps to RETRY.
                val kind = when {
                    code == 400 || code == 404 -> FailureKind.UNSUPPORTED
                    code == 401 || code == 403 -> FailureKind.AUTH_FAILED
                    code in 200..299 -> when {
                        header?.trim().equals("live", ignoreCase = true) -> FailureKind.LIVE
                        header?.trim().equals("pending", ignoreCase = true) -> FailureKind.PENDING
                        else -> FailureKind.UNKNOWN
                    }

                    else -> FailureKind.RETRY
                }
                Reply(kind, code, httpConnection.getHeaderField("X-Webrtc-Slot-Codecs"))
            } finally {
                // The slot is cleared only if it still holds this connection; the connection is
                // then disconnected whether or not the request succeeded.
                while (!trackedConnection.compareAndSet(httpConnection, null)) {
                    if (trackedConnection.get() != httpConnection) break
                }
                httpConnection.disconnect()
            }
        }

        9, 10 -> run {
            val stopping = p1 as Boolean
            val room = (receiver as RoomPublishController).room
            // Both kinds post the same recovery task on the room's main handler, and p1 tells it
            // whether capture is stopping.
            room.mainHandler.post(CaptureRecoveryTask(stopping, room))
            Unit
        }

        11 -> with(ThreadLocalRandom.current()) {
            val upperBound = (p1 as Number).toLong()
            // Draws from 0 to upperBound inclusive and lifts 0 to 1. With upperBound 4 the result
            // is 1 to 4, and 1 comes up twice as often as each other value.
            maxOf(1L, nextLong(upperBound + 1L))
        }

        12 -> with(ThreadLocalRandom.current()) {
            val delay = (p1 as Number).toLong()
            val jitterRange = maxOf(1L, delay / 10)
            // Adds jitter of up to a tenth of delay in each direction, and at least 1. A delay of
            // 1000 gives 900 to 1100; a delay of 5 gives 4 to 6.
            delay + nextLong(-jitterRange, jitterRange + 1L)
        }

        13 -> run {
            val exc = p1 as ImageCaptureException
            val controller = receiver as CameraController
            controller.activity.runOnUiThread(ToastTask(controller.activity, 2))
            val notifierActivity = controller.errorNotifier.activity
            // Error code 1 shows the not-saved message; every other code shows the generic
            // capture-failed message.
            if (exc.imageCaptureError == 1) {
                Toast.makeText(notifierActivity, R.string.photo_not_saved, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(notifierActivity, R.string.photo_capture_failed, Toast.LENGTH_LONG).show()
            }
        }

        else -> run {
            val cause = p1 as Throwable
            with(receiver as ExternalVideoCapturer) {
                // Only the first error runs the dispose hook. Later calls still replace lastError
                // but skip the hook.
                if (lastError.getAndSet(cause) == null) {
                    try {
                        disposeHook?.invoke()
                    } catch (cleanupError: Throwable) {
                        // failures of the hook are swallowed
                        Result.failure<Unit>(cleanupError)
                    }
                }
            }
        }
    }
}

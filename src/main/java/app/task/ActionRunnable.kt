package app.task

import android.os.HandlerThread
import app.core.DownsampleTask
import app.audio3.ProximityMonitor
import app.dispatch.TaskLambda
import app.rtc3.AudioRouteManager
import app.rtc3.RefCountedVideoFrame
import app.rtc3.RtcLog
import app.rtc3.TimestampedValue
import app.rtc4.CallStepAction
import app.rtc4.RemoteStreamPlayer
import app.rtc4.SignalingClient
import app.rtc5.RtcSession
import app.audio2.MusicTaskSession
import com.dorbevex.im.im_app.MainActivity
import com.google.android.material.textfield.TextInputLayout
import io.flutter.plugin.common.MethodChannel
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CompletableFuture

/**
 * Runs one of several actions against [target], selected by [kind].
 */
class ActionRunnable(val target: Any?, val kind: Int) : Runnable {

    /**
     * Each kind casts target to its own type, and a mismatched target throws ClassCastException.
     * Any kind above 28 treats target as a HandlerThread and quits it.
     */
    override fun run() {
        when (kind) {
            // Kinds 0 to 4, 7, 12, 15, 21, 22, 23, 26 and 27 were R8 copies of private lambdas of
            // media3 (analytics release, player events, renderer counters), emoji2 (font metadata
            // loading), Material (side sheet settling, dropdown end icon) and Flutter plugins; the
            // served libraries run their own, and nothing in the app builds these kinds.
            0, 1, 2, 3, 4, 7, 12, 15, 21, 22, 23, 26, 27 -> {}
            5 -> {
                val iterator = (target as Map<*, *>).values.iterator()
                // Every result in the map is answered with -1. The map itself is not cleared here.
                while (iterator.hasNext()) {
                    (iterator.next() as MethodChannel.Result).success(-1)
                }
            }
            // An empty list clears any exclusion rects set earlier on the decor view.
            6 -> (target as MainActivity).window.decorView.setSystemGestureExclusionRects(emptyList())
            8 -> {
                val route = target as String
                val handler = AudioRouteManager.handler
                AudioRouteManager.refreshRoute(0, route)
            }
            9 -> {
                val downsampleTask = target as DownsampleTask
                // The timestamp is taken before the value is read.
                val timestamp = (downsampleTask.timeSource as () -> Number).invoke().toLong()
                val valueSource = downsampleTask.valueSource as () -> Any?
                val value = try {
                    // A throwing value source still emits, with a null value.
                    valueSource.invoke()
                } catch (th: Throwable) {
                    null
                }
                downsampleTask.emit(TimestampedValue(value, timestamp))
            }
            10 -> (target as RefCountedVideoFrame).release()
            11 -> {
                val taskLambda = target as TaskLambda
                // The error is caught and logged, so a failed release never escapes run().
                val error = try {
                    taskLambda.invoke()
                    null
                } catch (th: Throwable) {
                    th
                }
                if (error != null) {
                    RtcLog.error("WhipClient", "Failed to release video processing GL resources: " + error.message, error)
                }
            }
            13 -> {
                val taskSession = target as MusicTaskSession
                // posted is cleared first, so a new run can be queued even when this one stops
                // on closed.
                taskSession.posted.set(false)
                if (!taskSession.closed.get()) {
                    val registry = taskSession.executor
                    // Entries are drained under the lock; a non-empty snapshot cannot be dispatched.
                    val snapshot = synchronized(registry.sendLock) {
                        val entries = registry.pendingPackets.entries
                        val list = ArrayList<Pair<Any?, Any?>>(entries.size)
                        for (entry in entries) {
                            list.add(Pair(entry.key, entry.value))
                        }
                        // pending is cleared under the same lock as the copy, so no entry is
                        // copied twice.
                        registry.pendingPackets.clear()
                        val iterator = list.iterator()
                        if (iterator.hasNext()) {
                            if (iterator.next().first == null) {
                                throw NullPointerException()
                            }
                            throw ClassCastException()
                        }
                        list
                    }
                    if (snapshot.iterator().hasNext()) {
                        throw ClassCastException()
                    }
                }
            }
            // Tika's ExternalParser drains an unread process stream and closes it, ignoring errors.
            14 -> runCatching { (target as InputStream).use { it.copyTo(OutputStream.nullOutputStream()) } }
            16 -> (target as CompletableFuture<Any?>).complete(Unit)
            17 -> (target as CallStepAction).invoke()
            18 -> (target as RemoteStreamPlayer).refreshPlayer()
            19 -> (target as (Any?) -> Any?).invoke(null)
            20 -> {
                val signalingClient = target as SignalingClient
                try {
                    signalingClient.sendPing()
                } catch (th: Throwable) {
                    jb.b_2.u("Failed to send ping: ", th.message, signalingClient.logTag)
                }
            }
            24 -> {
                val proximityMonitor = target as ProximityMonitor
                val near = proximityMonitor.nearState
                // The callback fires only on a change, because pendingNear holds the last value
                // sent. A null state is ignored.
                if (near != null && proximityMonitor.pendingNear != near) {
                    proximityMonitor.pendingNear = near
                    proximityMonitor.proximityCallback?.invoke(near)
                }
            }
            25 -> (target as RtcSession).updatePublishState()
            28 -> (target as TextInputLayout).editText!!.requestLayout()
            else -> (target as HandlerThread).quit()
        }
    }
}

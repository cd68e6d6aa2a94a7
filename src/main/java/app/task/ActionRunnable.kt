/*
 * Runs one fixed action on a target object, chosen by the integer kind given at construction. run
 * casts target to the type its branch expects and calls into it, so a kind paired with a target of
 * another type throws ClassCastException. Neither field changes after construction, so a posted
 * instance always takes the same branch. Branches 7, 13 and 21 lock monitors taken from the target
 * before they read or change its state. Any kind other than 0 to 28, negatives included, quits the
 * target as a HandlerThread.
 */
package app.task

import android.net.ConnectivityManager
import android.os.HandlerThread
import android.os.Trace
import android.view.ViewGroup
import androidx.core.graphics.TypefaceCompat
import androidx.core.graphics.TypefaceCompatUtil
import androidx.emoji2.text.MetadataRepo
import androidx.media3.common.util.ListenerSet
import app.core.DownsampleTask
import app.audio3.ProximityMonitor
import app.dispatch.TaskLambda
import app.rtc3.AudioRouteManager
import app.rtc3.RefCountedVideoFrame
import app.rtc3.WhipHelper
import app.rtc3.TimestampedValue
import app.rtc4.CallStepAction
import app.rtc4.RemoteStreamPlayer
import app.rtc4.SignalingClient
import app.rtc5.RtcSession
import app.audio2.MusicTaskSession
import com.dorbevex.im.im_app.MainActivity
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import io.flutter.plugin.common.MethodChannel
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CompletableFuture
import util.Logger2

/**
 * Runs one of several actions against [target], selected by [kind].
 */
class ActionRunnable(val target: Any?, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                // f is released only after the l call returns; if l throws, f is not released.
                val collector = target as j3.f_2
                collector.l(collector.g(), 1028, j3.c_2(20))
                collector.f.release()
            }
            // SoundHandler(22) reaches the else branch of its invoke, so each listener the set
            // notifies receives an event whose invoke does nothing.
            1 -> (target as ListenerSet<Any?>).sendEvent(-1, SoundHandler(22))
            2 -> {
                val sink = target as k3.f0
                // At 300000 or more, the n1 flag is set on sink.n.a and a0 goes back to 0; below
                // that, nothing changes. Example: a0 = 299999 does nothing, while a0 = 300000 sets
                // the flag and zeroes a0.
                if (sink.a0 >= 300000L) {
                    (sink.n.a as k3.h0_2).n1 = true
                    sink.a0 = 0L
                }
            }
            3 -> {
                val queue = target as kh.e_2
                val tasks = queue.f
                // Tasks run from the head in order while queue.l stays null. Each task is removed
                // only after its run returns, so a task that throws stays at the head. A task that
                // sets queue.l ends the loop after its own removal.
                while (!tasks.isEmpty() && queue.l == null) {
                    (tasks[0] as lh.e_2).a.run()
                    tasks.removeAt(0)
                }
            }
            4 -> {
                val view = (target as l1.h_2).a
                val parent = view.parent
                // A detached view with a null parent, or one whose parent is not a ViewGroup, is
                // left as it is.
                if (parent is ViewGroup) {
                    parent.removeView(view)
                }
            }
            5 -> {
                // Each MethodChannel.Result in the map is answered with success(-1); the map
                // itself is not cleared here.
                val iterator = (target as Map<*, *>).values.iterator()
                while (iterator.hasNext()) {
                    (iterator.next() as MethodChannel.Result).success(-1)
                }
            }
            6 -> (target as MainActivity).window.decorView.setSystemGestureExclusionRects(emptyList())
            7 -> {
                val loader = target as n2.q_2
                // When loader.h is null the branch returns early, under loader.d, so nothing is
                // fetched and loader.b() is not called.
                synchronized(loader.d) {
                    if (loader.h == null) {
                        return
                    }
                }
                try {
                    val font = loader.c()
                    val resultCode = font.resultCode
                    if (resultCode == 2) {
                        synchronized(loader.d) {}
                    }
                    // Any result code other than 0 becomes an exception, which the catch below
                    // passes to onFailed.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    val metadataRepo = try {
                        // The two trace sections are nested, and each finally closes one of them.
                        // Both sections therefore end even when building the typeface, mapping the
                        // file or creating the repo throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val typeface = TypefaceCompat.createFromFontInfo(loader.a, null, arrayOf(font), 0)
                        val buffer = TypefaceCompatUtil.mmap(loader.a, null, font.uri)
                        // Both the typeface and the mapped buffer are required; if either is
                        // missing, the failure is reported through onFailed.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            MetadataRepo.create(typeface, buffer)
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // loader.h is read again under loader.d with a safe call, so if it became null
                    // after the early check, onLoaded is skipped instead of throwing.
                    synchronized(loader.d) {
                        loader.h?.onLoaded(metadataRepo)
                    }
                    // loader.b() runs after either outcome, on success here and on failure in the
                    // catch.
                    loader.b()
                } catch (th: Throwable) {
                    synchronized(loader.d) {
                        loader.h?.onFailed(th)
                    }
                    loader.b()
                }
            }
            8 -> {
                val route = target as String
                val handler = AudioRouteManager.handler
                AudioRouteManager.refreshRoute(0, route)
            }
            9 -> {
                val downsampleTask = target as DownsampleTask
                // The timestamp is taken before the value. A failing value source yields null,
                // which is still emitted with that timestamp; a failure in the time source
                // propagates out of run.
                val timestamp = (downsampleTask.timeSource as () -> Number).invoke().toLong()
                val valueSource = downsampleTask.valueSource as () -> Any?
                val value = try {
                    valueSource.invoke()
                } catch (th: Throwable) {
                    null
                }
                downsampleTask.emit(TimestampedValue(value, timestamp))
            }
            10 -> (target as RefCountedVideoFrame).release()
            11 -> {
                val taskLambda = target as TaskLambda
                // A failure from the lambda is logged under the WhipClient tag and is not
                // rethrown.
                val error = try {
                    taskLambda.invoke()
                    null
                } catch (th: Throwable) {
                    th
                }
                if (error != null) {
                    WhipHelper.logError("WhipClient", "Failed to release video processing GL resources: " + error.message, error)
                }
            }
            12 -> (target as h7.d_2).A()
            13 -> {
                val taskSession = target as MusicTaskSession
                // posted is cleared first, so a new run can be queued even when this one stops
                // on closed.
                taskSession.posted.set(false)
                // A closed session returns here without touching pendingPackets.
                if (!taskSession.closed.get()) {
                    val registry = taskSession.executor
                    // Entries are drained under the lock; a non-empty snapshot cannot be dispatched.
                    val snapshot = synchronized(registry.sendLock) {
                        val entries = registry.pendingPackets.entries
                        val list = ArrayList<Pair<Any?, Any?>>(entries.size)
                        for (entry in entries) {
                            list.add(Pair(entry.key, entry.value))
                        }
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
            15 -> (target as qf.i_2).a.notImplemented()
            // complete has no effect if the future is already done.
            16 -> (target as CompletableFuture<Any?>).complete(Unit)
            17 -> (target as CallStepAction).invoke()
            18 -> (target as RemoteStreamPlayer).refreshPlayer()
            19 -> (target as (Any?) -> Any?).invoke(null)
            20 -> {
                val signalingClient = target as SignalingClient
                try {
                    // A failing ping is logged with the client's logTag and swallowed, so run
                    // still completes normally.
                    signalingClient.sendPing()
                } catch (th: Throwable) {
                    Logger2.logError("Failed to send ping: ", th.message, signalingClient.logTag)
                }
            }
            21 -> {
                val latch = target as r3.f_2
                // Under latch.a, each run decrements l unless m is set. Example: l = 2 becomes 1
                // and returns; l = 1 becomes 0 and calls a(); l = 0 becomes -1, and an
                // IllegalStateException is stored in n instead. The inner lock on the same monitor
                // is reentrant, so it does not block.
                synchronized(latch.a) {
                    if (latch.m) {
                        return
                    }
                    latch.l -= 1L
                    val remaining = latch.l
                    if (remaining > 0L) {
                        return
                    }
                    if (remaining < 0L) {
                        val illegalStateException = IllegalStateException()
                        synchronized(latch.a) {
                            latch.n = illegalStateException
                        }
                        return
                    }
                    latch.a()
                    return
                }
            }
            22 -> {
                val tracker = target as bd.e_2
                tracker.b = false
                // SideSheetBehavior's own settling tracker continues the drag helper and settles
                // the state; its drag helper and setStateInternal are private in the library.
                tracker.e as SideSheetBehavior<*>
            }
            23 -> {
                val receiver = target as ri.b_2
                val events = receiver.b
                val connectivityManager = receiver.a.b as ConnectivityManager
                // activeNetwork is null when no network is active, so the capabilities handed to
                // q.s2_2.o may then be null.
                events.success(q.s2_2.o(connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)))
            }
            24 -> {
                val proximityMonitor = target as ProximityMonitor
                val near = proximityMonitor.nearState
                // pendingNear is updated before the callback, so repeated runs with an unchanged
                // nearState call back only once, and a null nearState is ignored. Example: the
                // states true, true, false call back with true, then with false.
                if (near != null && proximityMonitor.pendingNear != near) {
                    proximityMonitor.pendingNear = near
                    proximityMonitor.proximityCallback?.invoke(near)
                }
            }
            25 -> (target as RtcSession).updatePublishState()
            26 -> (target as td.d_2).s(true)
            27 -> {
                val endIconDelegate = target as td.i_2
                // isPopupShowing is read once, so s and m receive the same value.
                val popupShowing = endIconDelegate.h.isPopupShowing
                endIconDelegate.s(popupShowing)
                endIconDelegate.m = popupShowing
            }
            // editText!! throws NullPointerException if the layout has no edit text.
            28 -> (target as TextInputLayout).editText!!.requestLayout()
            else -> (target as HandlerThread).quit()
        }
    }
}

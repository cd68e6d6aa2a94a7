/*
 * Runs one of several fixed tasks chosen by the integer kind given at construction; it carries no
 * other data and reads everything from shared objects. Several kinds do nothing. The others
 * register a foreground observer, record the current thread id, forward a screenshot event, free
 * media resources, rerun audio routing, run the external audio delivery loop, call EGL connection
 * helpers or post a call event.
 */
package androidx.camera.core.processing

import android.os.Process

import androidx.lifecycle.ProcessLifecycleOwner


import app.notification.AppForegroundObserver
import app.notification.NotificationPlugin

import io.sentry.android.core.internal.util.AndroidThreadChecker

import app.media3.MediaResources
import app.media3.ScreenshotObserverHandler

import app.rtc3.AudioRouteManager

import app.audio2.AudioSyncController
import app.audio2.ExternalAudioDelivery

import org.webrtc.EglBase10Impl
import org.webrtc.EglBase14Impl

import app.call.ui2.MainThreadRunner
import app.call.ui.CallEventAction

import java.util.concurrent.locks.LockSupport

class h_2(val a: Int) : Runnable {

    override fun run() {
        when (a) {
            // Kinds 0, 1 and else were CameraX's and datatransport's private no-op lambdas: their body is empty.
            0 -> Unit
            1 -> Unit
            // The flag is set before the observer is added, so later runs that see it set leave
            // the lifecycle alone; ProcessLifecycleOwner tracks the whole process, not one
            // activity.
            2 -> {
                val channel = NotificationPlugin.activeChannel
                val appForegroundObserver = AppForegroundObserver
                if (!AppForegroundObserver.isRegistered) {
                    AppForegroundObserver.isRegistered = true
                    ProcessLifecycleOwner.get().lifecycle.addObserver(appForegroundObserver)
                }
            }
            // Process.myTid() gives the id of whatever thread runs this kind, stored as a Long.
            3 -> AndroidThreadChecker.mainThreadSystemId = Process.myTid().toLong()
            // SentryNdk loads its native libraries itself, in its static initializer (private in the library).
            4 -> Unit
            5 -> {
                val eventSink = ScreenshotObserverHandler.eventSink
                // With no listener attached the event is dropped, not queued.
                if (eventSink != null) {
                    eventSink.success("screenshot_detected")
                }
            }
            6 -> {
                MediaResources.clearVideoRetrievers()
                MediaResources.releaseTextureSlots()
            }
            // The scheduled flag is cleared under the lock before pending work is processed
            // outside it; the final apply step takes the lock again.
            7 -> {
                val obj = AudioRouteManager.lock
                synchronized(obj) {
                    AudioRouteManager.scheduled = false
                }
                val handler = AudioRouteManager.handler
                AudioRouteManager.processPending()
                synchronized(obj) {
                    AudioRouteManager.applyLocked()
                }
            }
            // Serves as the delivery thread's body: it loops until a full second passes with no
            // work and every controller is drained, then clears deliveryThread and returns.
            8 -> {
                val externalAudioDelivery = ExternalAudioDelivery.instance
                // listeners holds the active sync controllers, sinks those queued for removal.
                @Suppress("UNCHECKED_CAST")
                val controllers = ExternalAudioDelivery.listeners as MutableSet<AudioSyncController>
                @Suppress("UNCHECKED_CAST")
                val pendingRemoval = ExternalAudioDelivery.sinks as MutableSet<AudioSyncController>
                // -19 is the value Android names THREAD_PRIORITY_URGENT_AUDIO; if the call is
                // refused, the loop still runs at the old priority.
                runCatching { Process.setThreadPriority(-19) }
                var nanoTime = System.nanoTime()
                while (true) {
                    var worked = false
                    for (controller in controllers) {
                        // A controller queued for removal has its pending update cleared and both
                        // tracks updated to null. A failure there is swallowed and the controller
                        // is dropped anyway.
                        if (pendingRemoval.remove(controller)) {
                            runCatching {
                                controller.pendingUpdate.set(null)
                                controller.primaryTrack = controller.updateTrack(controller.primaryTrack, null)
                                controller.secondaryTrack = controller.updateTrack(controller.secondaryTrack, null)
                            }
                            controllers.remove(controller)
                            continue
                        }
                        // Every controller is asked to deliver, even after one already did work.
                        val delivered = runCatching { controller.pump() }.getOrDefault(false)
                        worked = worked || delivered
                    }
                    val nanoTime2 = System.nanoTime()
                    // The idle clock restarts on any pass that did work or still has removals
                    // queued.
                    if (!worked && pendingRemoval.isEmpty()) {
                        // After a second without work, the worker stops once every controller is idle.
                        if (nanoTime2 - nanoTime >= 1000000000L) {
                            synchronized(ExternalAudioDelivery.lock) {
                                // Rechecked under the lock: a controller counts as idle with no
                                // pending update and no more frames written than played, so 4800
                                // written and 4800 played qualifies, while 4801 written does not.
                                if (pendingRemoval.isEmpty() &&
                                    controllers.all {
                                        it.pendingUpdate.get() == null && it.writtenFrames.get() <= it.playedFrames.get()
                                    }
                                ) {
                                    ExternalAudioDelivery.deliveryThread = null
                                    return
                                }
                            }
                            // If any controller is still busy the clock restarts, so the next exit
                            // check comes about a second later.
                            nanoTime = nanoTime2
                        }
                    } else {
                        nanoTime = nanoTime2
                    }
                    // Each pass sleeps about 10 ms, so roughly 100 idle passes go by before an
                    // exit check.
                    LockSupport.parkNanos(10000000L)
                }
            }
            // Tika's own shutdown hooks stop the external processes they track (private in the library).
            9 -> Unit
            10 -> Unit
            11 -> EglBase10Impl.EglConnection.a()
            12 -> EglBase14Impl.EglConnection.b()
            // Sends a CallEventAction with a null first argument and a fixed message text through
            // MainThreadRunner.dispatch.
            13 -> {
                val handler2 = MainThreadRunner.handler
                MainThreadRunner.dispatch(CallEventAction(null, "逾時 800 毫秒沒等到 Telecom 回報路由"))
            }
            else -> Unit
        }
    }
}

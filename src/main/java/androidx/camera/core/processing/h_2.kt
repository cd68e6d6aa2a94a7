package androidx.camera.core.processing

import android.os.Process

import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver

import app.notification.AppForegroundObserver
import app.notification.NotificationPlugin

import io.sentry.android.core.internal.util.AndroidThreadChecker
import io.sentry.android.ndk.SentryNdk

import app.media3.MediaResources
import app.media3.ScreenshotObserverHandler

import app.rtc3.AudioRouteManager

import app.audio2.ExternalAudioDelivery

import org.apache.tika.parser.AbstractExternalProcessParser
import org.apache.tika.utils.ProcessUtils
import org.webrtc.EglBase10Impl
import org.webrtc.EglBase14Impl

import app.call.ui2.MainThreadRunner
import app.call.ui.CallEventAction

import java.util.concurrent.locks.LockSupport

/**
 * Runnable without arguments; a selects one fixed action.
 */
class h_2(val a: Int) : Runnable {

    override fun run() {
        when (a) {
            0 -> DefaultSurfaceProcessor.j()
            1 -> DualSurfaceProcessor.b()
            2 -> {
                val channel = NotificationPlugin.channel
                val appForegroundObserver = AppForegroundObserver.instance
                // The flag keeps the observer from being added more than once.
                if (!AppForegroundObserver.registered) {
                    AppForegroundObserver.registered = true
                    ProcessLifecycleOwner.h.f.a(appForegroundObserver)
                }
            }
            3 -> AndroidThreadChecker.a()
            4 -> SentryNdk.a()
            5 -> {
                val eventSink = ScreenshotObserverHandler.eventSink
                // With no sink set, the event is dropped.
                if (eventSink != null) {
                    eventSink.success("screenshot_detected")
                }
            }
            6 -> {
                MediaResources.clearVideoRetrievers()
                MediaResources.releaseTextureSlots()
            }
            7 -> {
                val obj = AudioRouteManager.lock
                // scheduled is cleared before pending work is processed, and applyLocked then runs
                // under the same lock.
                synchronized(obj) {
                    AudioRouteManager.scheduled = false
                }
                val handler = AudioRouteManager.handler
                AudioRouteManager.processPending()
                synchronized(obj) {
                    AudioRouteManager.applyLocked()
                }
            }
            8 -> {
                val externalAudioDelivery = ExternalAudioDelivery.instance
                // If the priority cannot be raised, the error is ignored and the loop runs anyway.
                runCatching { Process.setThreadPriority(-19) }
                var nanoTime = System.nanoTime()
                while (true) {
                    var worked = false
                    for (controller in ExternalAudioDelivery.controllers) {
                        // A controller flagged for removal is detached and dropped from the list
                        // even if clearing its source or handles throws.
                        if (ExternalAudioDelivery.pendingRemoval.remove(controller)) {
                            runCatching {
                                controller.activeSource.set(null)
                                controller.primaryHandle = controller.replace(controller.primaryHandle, null)
                                controller.secondaryHandle = controller.replace(controller.secondaryHandle, null)
                            }
                            ExternalAudioDelivery.controllers.remove(controller)
                            continue
                        }
                        // Every controller is asked to deliver, even after one already did work.
                        val delivered = runCatching { controller.deliver() }.getOrDefault(false)
                        worked = worked || delivered
                    }
                    val nanoTime2 = System.nanoTime()
                    if (!worked && ExternalAudioDelivery.pendingRemoval.isEmpty()) {
                        // After a second without work, the worker stops once every controller is idle.
                        if (nanoTime2 - nanoTime >= 1000000000L) {
                            // The idle state is checked again under the lock. If it fails, the
                            // timer restarts, so the next check comes at least a second later.
                            synchronized(ExternalAudioDelivery.lock) {
                                if (ExternalAudioDelivery.pendingRemoval.isEmpty() &&
                                    ExternalAudioDelivery.controllers.all {
                                        it.activeSource.get() == null && it.producedCount.get() <= it.consumedCount.get()
                                    }
                                ) {
                                    ExternalAudioDelivery.worker = null
                                    return
                                }
                            }
                            nanoTime = nanoTime2
                        }
                    } else {
                        // Any delivery or pending removal restarts the idle timer.
                        nanoTime = nanoTime2
                    }
                    // Each pass sleeps about 10 ms, so an idle second takes roughly 100 passes.
                    LockSupport.parkNanos(10000000L)
                }
            }
            9 -> AbstractExternalProcessParser.a()
            10 -> ProcessUtils.a()
            11 -> EglBase10Impl.EglConnection.a()
            12 -> EglBase14Impl.EglConnection.b()
            13 -> {
                val handler2 = MainThreadRunner.handler
                MainThreadRunner.dispatch(CallEventAction(null, "逾時 800 毫秒沒等到 Telecom 回報路由"))
            }
            else -> {
                val receiverValue = AlarmManagerSchedulerBroadcastReceiver.a
            }
        }
    }
}

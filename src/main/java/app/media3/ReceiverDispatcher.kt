/*
 * Runs one of many small actions, picked by caseIndex, against the bound receiver, which each case
 * casts to the type it expects; a receiver of another type fails with ClassCastException only when
 * invoke runs. Many cases are brief: posting work to a handler, reading a flag or id, or building
 * a snapshot source. Case 12 is a staged teardown of an RtcCallCore's media stack that returns
 * false whenever a step is still pending or times out, so it can be invoked again. Fields set on
 * the core, such as captureRestorePending, releaseFuture and the nulled resource slots, make
 * finished steps run once while a later call resumes where the last one stopped.
 */
package app.media3

import androidx.lifecycle.lifecycleScope
import app.audio2.AudioFocusController2
import app.audio2.AudioSession
import app.audio2.ExternalAudioDelivery
import app.audio2.ExternalAudioSink
import app.audio2.MusicTaskSession
import app.rtc.SuspendBody
import app.rtc3.AudioFocusState
import app.rtc3.AudioRouteManager
import app.rtc3.ErrorReason
import app.rtc3.CallbackRunnable
import app.rtc3.StatsSnapshotSource
import app.rtc3.VideoSourceController2
import app.rtc3.WebrtcSdk
import app.rtc4.RtcCallCore
import session.RtcSession
import app.rtc4.SnapshotSource
import app.rtc4.VideoInputController
import app.task.ActionRunnable
import capture.ScreenController
import com.dorbevex.im.im_app.MainActivity
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import qoe.InstallIdProvider
import qoe.QoeNetworkMonitor
import qoe.QoeNetworkState
import render.DelayedHideTask

/**
 * The FunctionReferenceImpl arguments only describe the reference; caseIndex alone decides which
 * branch invoke runs.
 */
class ReceiverDispatcher(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val caseIndex: Int
) : FunctionReferenceImpl(
    arity,
    receiver,
    owner,
    name,
    signature,
    flags
),
    () -> Any? {
    /**
     * Action-only cases return Unit and the others return their value, which may be null, so
     * callers must cast the result.
     */
    override fun invoke(): Any? {
        return when (caseIndex) {
            0 -> {
                val handle = receiver as MainActivity
                // The saved intent is handed to a coroutine on the activity's lifecycle scope, so
                // that work is tied to the activity's lifecycle.
                val savedIntent = handle.savedIntent
                if (savedIntent != null) {
                    handle.lifecycleScope.launch(
                        block = SuspendBody(
                            handle,
                            savedIntent,
                            null,
                            9
                        )
                    )
                    // Cleared right after launching, so a repeated invoke does not launch the same
                    // intent again.
                    handle.savedIntent = null
                }
                Unit
            }
            // Cases 1, 16 and 2 each return the install id from the bound provider.
            1, 16 -> (receiver as InstallIdProvider).getInstallId()
            2 -> (receiver as InstallIdProvider).getInstallId()
            3 -> {
                val session = receiver as RtcSession
                val userId = session.screenCaptureData
                // A snapshot source is built only for captured screen data, and only while capture
                // is granted and the session is not disposed.
                if (userId == null || !session.screenCaptureGranted || session.disposed) {
                    null
                } else {
                    val params = session.screenShareSession
                    // A missing screenShareSession also yields null; a SnapshotSource is built
                    // only when both values are present.
                    if (params != null) {
                        SnapshotSource(
                            userId,
                            params,
                            session
                        )
                    } else {
                        null
                    }
                }
            }
            4 -> {
                (receiver as VideoSourceController2).notifyStateChanged()
                Unit
            }
            // Cases 5 and 6 read the current value of the bound AtomicBoolean.
            5, 6 -> (receiver as AtomicBoolean).get()
            7 -> {
                val handle = receiver as AudioFocusController2
                // The checks and the request happen under the controller's monitor. Focus is
                // re-requested only if the controller is open, has listeners and is SDK-managed,
                // and the last state is PERMANENT_LOSS or DENIED; other states are left alone.
                synchronized(handle) {
                    if (handle.closed) {
                        return@synchronized
                    }
                    if (handle.listeners.isEmpty()) {
                        return@synchronized
                    }
                    if (handle.policy.isSdkManaged) {
                        val state = handle.state
                        if (state == AudioFocusState.PERMANENT_LOSS || state == AudioFocusState.DENIED) {
                            handle.requestFocus()
                        }
                    }
                }
                Unit
            }
            8 -> AudioSession.publishState(receiver as AudioSession)
            9 -> {
                val handle = receiver as MusicTaskSession
                // compareAndSet lets only one caller post the runnable until posted is reset;
                // nothing is posted once closed is set.
                if (!handle.closed.get() && handle.posted.compareAndSet(false, true)) {
                    handle.handler.post(ActionRunnable(handle, 13))
                }
                Unit
            }
            10 -> {
                ((receiver as ExternalAudioDelivery) as ExternalAudioSink).ensureDeliveryThread()
                Unit
            }
            11 -> {
                val handle = receiver as VideoInputController
                // Only a controller that is not stopped and is still the call's active video
                // input, compared by reference, forwards a change; a replaced controller is
                // ignored. A null state also does nothing.
                if (!handle.stopped.get() && handle.call.activeVideoInput === handle) {
                    handle.state?.onStateChanged()
                }
                Unit
            }
            // Tears down the call's media stack; yields false while a step is still pending.
            12 -> run {
                val handle = receiver as RtcCallCore
                // If a sink pair exists and its source is not, by reference, the bound one, the
                // bound source is swapped, the previous video input stopped, and the pair posted
                // to the host.
                val currentPair = handle.videoSinkPair
                if (currentPair != null) {
                    val boundSource = handle.boundVideoSource
                    val source = currentPair.source as VideoSource?
                    if (boundSource !== source) {
                        handle.boundVideoSource = source
                        handle.activeVideoInput?.stop()
                        // remoteSession is read before posting, so the posted block uses the
                        // callback present now even if the field changes before it runs.
                        val callback = handle.remoteSession
                        // Reported ready the way a newly built bridge is: the host gets the graph.
                        handle.mainHandler.post {
                            callback?.onFrame(currentPair)
                        }
                    }
                }
                var canClose = true
                // captureRestorePending is set at the end of this block, so these steps run once;
                // a retried invoke skips straight to the wait on releaseFuture.
                if (!handle.captureRestorePending) {
                    handle.mediaFactory?.retire()
                    handle.cancelReconnect()
                    handle.signaling?.disconnect()
                    handle.captureAttempts.incrementAndGet()
                    handle.captureSwitching.set(false)
                    // Peers are closed and the map cleared while holding p2pLock, so other holders
                    // of that lock cannot change the map mid-loop.
                    synchronized(handle.p2pLock) {
                        val iter = handle.peers.values.iterator()
                        while (iter.hasNext()) {
                            iter.next().close()
                        }
                        handle.peers.clear()
                    }
                    // The teardown waits on this future, which is handed to a runnable posted on
                    // the main handler; until the future is done, each invoke stops at the check
                    // below.
                    val future = CompletableFuture<Any?>()
                    handle.mainHandler.post(ActionRunnable(future, 16))
                    handle.releaseFuture = future
                    handle.captureRestorePending = true
                }
                val pendingFuture = handle.releaseFuture
                // A null future also counts as pending, so teardown cannot proceed without one.
                if (pendingFuture == null || !pendingFuture.isDone) {
                    return@run false
                }
                val activeCapturer = handle.capturer
                val pendingCapturer = handle.pendingCapturer
                // Candidates are taken in a fixed order (active, saved camera, pending, screen),
                // and nulls are dropped.
                val candidates = arrayOf<VideoCapturer?>(
                    activeCapturer,
                    handle.savedCameraCapturer,
                    pendingCapturer,
                    handle.screenCapturer
                ).filterNotNull()
                // Keep each capturer once, compared by reference.
                val ordered = ArrayList<VideoCapturer>()
                // One capturer can sit in several fields. For example, if active and saved camera
                // hold the same object, it is kept once, so it is not stopped and disposed twice.
                for (capturer in candidates) {
                    var hasSameReference = false
                    for (other in ordered) {
                        if (other === capturer) {
                            hasSameReference = true
                            break
                        }
                    }
                    if (!hasSameReference) {
                        ordered.add(capturer)
                    }
                }
                for (capturer in ordered) {
                    // If any capturer fails to stop in time, this pass ends with false. No
                    // capturer has been disposed yet, so the next invoke retries every stop.
                    if (!handle.stopCaptureAndWait(capturer)) {
                        handle.logError("producer stop timeout")
                        return@run false
                    }
                }
                // captureRunning is cleared once every capturer has stopped, even if the drain
                // check below then defers disposal.
                handle.captureRunning = false
                // Disposal waits until pendingHolders is zero and the GL thread is drained;
                // otherwise the next invoke runs the stop loop again before checking.
                if (handle.pendingHolders.get() != 0 || !handle.isGlThreadDrained()) {
                    return@run false
                }
                // Each disposed capturer is cleared from every field that referenced it, so no
                // field keeps a disposed object and a retry skips it.
                for (capturer in ordered) {
                    capturer.dispose()
                    if (handle.capturer === capturer) {
                        handle.capturer = null
                    }
                    if (handle.savedCameraCapturer === capturer) {
                        handle.savedCameraCapturer = null
                    }
                    if (handle.pendingCapturer === capturer) {
                        handle.pendingCapturer = null
                    }
                    if (handle.screenCapturer === capturer) {
                        handle.screenCapturer = null
                    }
                }
                val localTrack = handle.videoTrack
                if (localTrack != null) {
                    val localRenderer = handle.localRenderTarget
                    if (localRenderer != null) {
                        // The local renderer's sink is detached before the track is disposed.
                        localTrack.removeSink(localRenderer.videoSink)
                    }
                    localTrack.dispose()
                    handle.videoTrack = null
                }
                val captureSource = handle.videoSource
                if (captureSource != null) {
                    captureSource.dispose()
                    handle.videoSource = null
                }
                val audioHolder = handle.audioTrackSlot
                // The track is taken out of its slot under the slot's lock and disposed after the
                // lock is released.
                val audioTrack = synchronized(audioHolder) {
                    val oldTrack = audioHolder.track as AudioTrack?
                    audioHolder.track = null
                    oldTrack
                }
                if (audioTrack != null) {
                    audioTrack.dispose()
                }
                val audioSource = handle.audioSource
                if (audioSource != null) {
                    audioSource.dispose()
                    handle.audioSource = null
                }
                val textureHelper = handle.surfaceHelper
                if (textureHelper != null) {
                    // Waits up to 3000 ms for the texture helper. On timeout the pass returns
                    // false with surfaceHelper still set, while the tracks and sources already
                    // disposed stay nulled and are skipped on retry.
                    if (!textureHelper.disposeAndAwaitRelease(3000L)) {
                        handle.logError("helper release timeout")
                        return@run false
                    }
                    handle.surfaceHelper = null
                }
                val peerFactory = handle.peerConnectionFactory
                if (peerFactory != null) {
                    peerFactory.dispose()
                    handle.peerConnectionFactory = null
                }
                val mediaFactory = handle.mediaFactory
                if (mediaFactory != null) {
                    // If the media factory cannot be released yet, the pass returns false. On
                    // success audioDeviceModule is cleared with it, so the separate release below
                    // runs only when no media factory was set.
                    if (!mediaFactory.tryRelease()) {
                        return@run false
                    }
                    handle.mediaFactory = null
                    handle.audioDeviceModule = null
                }
                val module = handle.audioDeviceModule
                if (module != null) {
                    module.release()
                    handle.audioDeviceModule = null
                }
                val eglContext = handle.eglBase
                if (eglContext != null) {
                    eglContext.release()
                    handle.eglBase = null
                }
                val coreHandle = handle.foregroundLock
                // foregroundHandle is swapped to null under foregroundLock, and the old value,
                // possibly null, is passed to AudioRouteManager.release outside the lock.
                val coreHandleToRelease = synchronized(coreHandle) {
                    val oldHandle = handle.foregroundHandle
                    handle.foregroundHandle = null
                    oldHandle
                }
                AudioRouteManager.release(coreHandleToRelease)
                // The per-call bookkeeping is emptied. remoteSourceStates and remoteStreamCache
                // are cleared under their own monitors; the other collections are cleared without
                // a lock.
                handle.primaryStatsPeerId = null
                handle.publishedUsers.clear()
                handle.requestedUsers.clear()
                handle.videoSizes.clear()
                handle.announcedUsers.clear()
                val streamStates = handle.remoteSourceStates
                synchronized(streamStates) {
                    streamStates.clear()
                }
                val sinks = handle.remoteStreamCache
                synchronized(sinks) {
                    sinks.clear()
                }
                handle.remoteVideoActive.clear()
                handle.peerStatsCache.clear()
                handle.renderTargets.clear()
                handle.videoOffReason.set(null)
                handle.conferenceBitrate = null
                handle.publishStreamId = null
                val sinkPair = handle.videoSinkPair
                // This pair is the one left after the swap at the top, so the host is told to
                // release the same pair it was last sent. The pair and the active input are
                // cleared before the post.
                if (sinkPair != null) {
                    handle.videoSinkPair = null
                    handle.activeVideoInput = null
                    val callback = handle.remoteSession
                    // The host knows the graph by its video source.
                    handle.mainHandler.post {
                        callback?.onRelease(sinkPair.getVideoSource())
                    }
                }
                canClose
            }
            13 -> StatsSnapshotSource(receiver as RtcCallCore, 1)
            // Availability is reported only while the monitor is started; before that the result
            // is null, not false.
            14 -> if (!QoeNetworkMonitor.started.get()) {
                null
            } else {
                (QoeNetworkMonitor.state.get() as QoeNetworkState).available
            }
            15 -> {
                WebrtcSdk.dispatchPending()
                Unit
            }
            17 -> {
                val handle = receiver as ScreenController
                // The hide task is only posted to the controller's handler; nothing runs on the
                // calling thread.
                handle.handler.post(DelayedHideTask(handle, 2))
                Unit
            }
            else -> {
                val handle = receiver as ScreenController
                if (handle.context.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                    ErrorReason.PERMISSION_REQUIRED
                } else {
                    null
                }
            }
        }
    }
}

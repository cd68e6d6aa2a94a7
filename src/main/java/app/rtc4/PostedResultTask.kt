/*
 * Runs one capture transition on RtcCallCore and returns a Boolean that says whether the
 * transition completed. Tag 0 acts only when the bridge's pipeline is still the owner's capturer:
 * it stops and disposes that capturer, then may restore a camera. Other tags stop the current
 * capturer, park it in pendingCapturer and install an ExternalVideoCapturer, whose stop and
 * dispose hooks point back to this bridge. A stop timeout or a failed dispose or restore calls
 * blockCaptureLifecycle and returns false.
 */
package app.rtc4

import app.internal.MultiHolder
import app.webrtc.capture.ExternalVideoCapturer
import app.p2p.P2pExecutorState
import util.Logger2

// Tag 0 tears down the external capturer and restores the camera; any other tag swaps the camera for an external capturer.
internal class PostedResultTask(
    private val bridge: VideoSourceBridge,
    private val owner: RtcCallCore,
    private val tag: Int
) : (() -> Any?) {

    override fun invoke(): Any? {
        return when (tag) {
        0 -> {
            // Always true; the restore branch returns it unless video is enabled and capture still
            // failed to run.
            val completed = true
            val target = bridge.pipeline
            // With no pipeline there is nothing external to tear down, so the task reports
            // success.
            if (target == null) true else {
                // If the owner has already moved to another capturer, this pipeline is left alone
                // and the task reports success.
                if (owner.capturer === target) {
                    // Read before teardown, because it decides whether the camera comes back
                    // afterwards.
                    val shouldRestore = bridge.active.get()
                    // On a stop timeout, capturer state is left untouched and the lifecycle is
                    // blocked.
                    if (!owner.stopCaptureAndWait(target)) {
                        owner.blockCaptureLifecycle("external video delivery stop timed out")
                        false
                    } else {
                        try {
                            target.dispose()
                        } catch (error: Exception) {
                            owner.blockCaptureLifecycle("external video dispose failed: ${error.message}")
                            // Returns from invoke itself, and owner.capturer still points at the
                            // target that failed to dispose.
                            return false
                        }
                        owner.capturer = null
                        owner.captureRunning = false
                        // The camera is restored only if the bridge was active, the call is joined
                        // and the P2P executor is OPEN. Otherwise teardown alone counts as
                        // success.
                        if (shouldRestore && owner.joined.get() && owner.p2pExecutor().state == P2pExecutorState.OPEN) {
                            try {
                                val source = requireNotNull(owner.videoSource)
                                // The capturer parked by the other tag is preferred. A new camera
                                // capturer is made only when video is enabled and camera
                                // permission is granted; otherwise replacement is null and no
                                // capture starts.
                                val replacement = owner.pendingCapturer
                                    ?: if (owner.videoEnabled && owner.hasCameraPermission()) {
                                        owner.createCameraCapturer(
                                            owner.cameraEnumerator(),
                                            owner.cameraFacing,
                                            CameraEventsListener(owner)
                                        )
                                    } else null
                                owner.capturer = replacement
                                owner.pendingCapturer = null
                                // Clears the saved reference when the saved camera is the one now
                                // installed.
                                if (owner.savedCameraCapturer === replacement) owner.savedCameraCapturer = null
                                owner.captureWidth = owner.cameraWidth
                                owner.captureHeight = owner.cameraHeight
                                owner.captureFps = owner.cameraFps
                                source.setIsScreencast(false)
                                source.adaptOutputFormat(owner.captureWidth, owner.captureHeight, owner.captureFps)
                                // Frames go through a MultiHolder of the source's capturer
                                // observer and a FrameTap that passes each frame to the render
                                // observers under config.userId.
                                replacement?.initialize(
                                    owner.surfaceHelper,
                                    owner.appContext,
                                    MultiHolder(source.capturerObserver, FrameTap { frame -> owner.dispatchRenderObservers(frame, owner.config.userId) })
                                )
                                replacement?.let { if (owner.videoEnabled) owner.startCapture() }
                                owner.videoTrack?.setEnabled(owner.videoEnabled)
                                // With video enabled but captureRunning false after startCapture,
                                // the restore reports false. With video disabled, it counts as
                                // complete.
                                if (owner.videoEnabled && !owner.captureRunning) false else completed
                            } catch (error: Exception) {
                                owner.blockCaptureLifecycle("camera restore after external video failed: ${error.message}")
                                false
                            }
                        } else true
                    }
                } else true
            }
        }
        else -> run {
            // Refuses when the bridge is stopped, the call is not joined, capture is blocked,
            // screen capture is present or pending, or an external capturer is already installed.
            if (bridge.stopped.get() || !owner.joined.get() || owner.captureBlockedReason != null ||
                owner.screenCapturer != null || owner.isScreenCapturePending() ||
                owner.capturer is ExternalVideoCapturer
            ) return@run false
            val source = owner.videoSource ?: return@run false
            val helper = owner.surfaceHelper ?: return@run false
            val previous = owner.capturer
            // If the previous capturer does not stop in time, the task aborts before any capture
            // state changes.
            if (previous != null && !owner.stopCaptureAndWait(previous)) {
                owner.blockCaptureLifecycle("camera stop before external video timed out")
                return@run false
            }
            owner.captureRunning = false
            owner.captureAttempts.incrementAndGet()
            owner.captureSwitching.set(false)
            // Kept so the catch branch can put the old pendingCapturer back.
            val parked = owner.pendingCapturer
            // The replaced camera, or the saved camera when none was running, becomes the capturer
            // that tag 0 restores later.
            owner.pendingCapturer = previous ?: owner.savedCameraCapturer
            // The pipeline is set first so tag 0 can recognize this capturer by identity.
            val capturer = ExternalVideoCapturer().also { bridge.pipeline = it }
            owner.capturer = capturer
            capturer.stopHook = ExternalVideoHook(bridge, 0)
            capturer.disposeHook = ExternalVideoHook(bridge, 1)
            try {
                val observer = source.capturerObserver.also { owner.capturerObserver = it }
                // requireNotNull throws when eglBase is null, and the catch below rolls back.
                capturer.setup(requireNotNull(owner.eglBase).eglBaseContext)
                capturer.initialize(helper, owner.appContext, observer)
                source.setIsScreencast(false)
                source.adaptOutputFormat(owner.captureWidth, owner.captureHeight, owner.captureFps)
                capturer.startCapture(owner.captureWidth, owner.captureHeight, owner.captureFps)
                owner.captureRunning = true
                owner.videoTrack?.setEnabled(true)
                owner.refreshMediaPaths()
                owner.refreshSenderPolicies()
                // Checked again after startup: a stop or leave during setup makes the result false
                // even though capture is running.
                !bridge.stopped.get() && owner.joined.get()
            } catch (error: Exception) {
                Logger2.logError("P2P external start failed: ", error.message, "RtcCallCore")
                // The failed external capturer is dropped and the previous capturer resumes.
                bridge.pipeline = null
                owner.capturer = previous
                owner.pendingCapturer = parked
                owner.captureRunning = false
                // A dispose failure is swallowed here so the previous capturer can still restart.
                runCatching { capturer.dispose() }
                if (previous != null && owner.videoEnabled) owner.startCapture()
                false
            }
        }
    }
    }
}

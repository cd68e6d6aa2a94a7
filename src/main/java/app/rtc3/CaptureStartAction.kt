/*
 * Runs one capture step for a WhipClient against a VideoSourceController2 state, with the step
 * chosen by opcode. Opcode 0 stamps the owner's reset epoch and marks the state disposed. Opcode 1
 * claims the owner's screenSource slot for the state. Opcode 2 stops the camera capturer while the
 * state still holds that slot. Any other opcode starts camera capture, which requires a prior
 * claim, because the start gives up unless screenSource is this state and the video sources match.
 */
package app.rtc3

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import org.webrtc.CameraVideoCapturer

internal class CaptureStartAction(
    private val state: VideoSourceController2?,
    private val owner: WhipClient,
    private val opcode: Int
) : () -> Any? {

    /**
     * Builds the same fields as the primary constructor, but takes the owner before the state.
     */
    constructor(owner: WhipClient, state: VideoSourceController2?, opcode: Int) : this(state, owner, opcode)

    override fun invoke(): Any? {
        when (opcode) {
            OP_STAMP_RESET -> {
                owner.resetEpoch = SystemClock.elapsedRealtime()
                // compareAndSet flips disposed once, so notifyStateChanged runs only on the first
                // reset of a given state.
                if (state != null && state.disposed.compareAndSet(false, true)) {
                    state.notifyStateChanged()
                }
                return Unit
            }
            OP_CLAIM_SOURCE -> {
                // The claim succeeds only if the state is not stopped, the owner still uses this
                // state's video source, and no state holds the slot yet. A second claim while the
                // slot is taken returns false.
                val owned = !state!!.stopped.get() && owner.videoSource === state.videoSource && owner.screenSource == null
                if (owned) {
                    owner.screenSource = state
                }
                return owned
            }
            OP_RETIRE_CAMERA -> {
                val owned = owner.videoSource === state!!.videoSource && owner.screenSource === state
                // A state that no longer owns the source has nothing to stop, so this counts as
                // success.
                if (!owned) {
                    return true
                }
                // With no capturer found, ok defaults to true. A failed stop leaves captureActive
                // and the track unchanged.
                val cap = state.capturer ?: owner.videoCapturer as? CameraVideoCapturer
                val ok = cap?.let { owner.stopCapturer(it, "rtc_camera_retire") } ?: true
                if (ok) {
                    owner.captureActive = false
                    owner.videoTrack?.setEnabled(false)
                }
                return ok
            }
        }
        // Any opcode other than 0 to 2 starts the camera. These checks repeat the claim conditions
        // in case the state was stopped or replaced since the claim.
        val client = state!!.client
        if (state.stopped.get()) return false
        if (owner.screenSource !== state) return false
        if (owner.videoSource !== state.videoSource) return false
        if (client.appContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            client.failureCallback?.invoke(CallState.FAILED, CallErrorCode.NO_PERMISSION)
            return false
        }
        // The capturer is picked in order: the current camera capturer, then the saved one, then
        // the fallback, then a newly created one. If none is found, CAPTURE_FAILURE is reported.
        val targetCapturer = client.videoCapturer as? CameraVideoCapturer
            ?: client.savedCapturer
            ?: client.fallbackCapturer
            ?: client.createCameraCapturer(CameraEventsListener(client))
            ?: run {
                client.failureCallback?.invoke(CallState.FAILED, CallErrorCode.CAPTURE_FAILURE)
                return false
            }
        state.capturer = targetCapturer
        client.savedCapturer = null
        client.fallbackCapturer = null
        client.savedFormat = null
        client.videoCapturer = targetCapturer
        // If capture is already active, initialize and start are skipped, and only the track,
        // sinks and sender state are refreshed.
        if (!client.captureActive) {
            val cfg = client.config
            val preset = client.chooseCaptureFormat(cfg.width, cfg.height, cfg.fps)
            client.applyCaptureResult(preset)
            state.videoSource.setIsScreencast(false)
            if (client.helperReleased) {
                if (!client.recreateCaptureHelper("rtc_camera")) {
                    client.failureCallback?.invoke(CallState.FAILED, CallErrorCode.CAPTURE_FAILURE)
                    return false
                }
            }
            val obs = client.createObserver(state.videoSource.capturerObserver)
            client.capturerObserver = obs
            targetCapturer.initialize(
                client.textureHelper ?: throw IllegalArgumentException("Required value was null."),
                client.appContext,
                obs
            )
            targetCapturer.startCapture(client.captureWidth, client.captureHeight, client.captureFps)
            client.captureActive = true
            client.markCaptureFrozen("rtc_camera")
        }
        client.videoTrack?.setEnabled(true)
        client.applyCaptureSinks()
        client.applyVideoSenderState(forceTrack = true)
        client.notifyPreviewState()
        client.updateOutputFormat2("rtc_camera")
        // Returns false if the state was stopped while starting.
        return !state.stopped.get()
    }

    companion object {
        private const val OP_STAMP_RESET = 0
        private const val OP_CLAIM_SOURCE = 1
        private const val OP_RETIRE_CAMERA = 2
    }
}

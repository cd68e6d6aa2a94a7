package app.rtc3

import app.webrtc.capture.ExternalVideoCapturer
import org.webrtc.CameraVideoCapturer
import org.webrtc.Logging

/**
 * Queued start of an external video session on a WhipClient: parks the current capturer, makes an
 * ExternalVideoCapturer the client's capturer and starts it. Returns true when capture runs and
 * the request was neither stopped nor replaced meanwhile.
 */
class ExternalVideoStart(
    private val isStopped: () -> Boolean,
    private val generation: Long,
    private val owner: WhipClient,
    private val onStarted: (Any?) -> Any?,
    private val isActive: () -> Boolean,
) : () -> Any? {
    override fun invoke(): Any? {
        // A stopped or inactive request, or one a newer request replaced, does nothing.
        if (isStopped() || !isActive() || owner.lastRequestId.get() != generation) return false
        if (owner.videoCapturer is ExternalVideoCapturer) return false
        val source = owner.videoSource ?: return false
        val helper = owner.textureHelper ?: return false
        val previous = owner.videoCapturer
        val wasActive = owner.captureActive
        // The running capturer must stop first; if it does not, the start is abandoned.
        if (previous != null && owner.captureActive && !owner.stopCapturer(previous, "rtc_external_video")) return false
        owner.captureActive = false
        // The camera capturer is parked so that it can be picked up again later.
        if (previous is CameraVideoCapturer) owner.savedCapturer = previous
        val capturer = ExternalVideoCapturer()
        owner.videoCapturer = capturer
        onStarted(capturer)
        return try {
            capturer.initialize(helper, owner.appContext, source.capturerObserver)
            source.setIsScreencast(false)
            capturer.startCapture(owner.captureWidth, owner.captureHeight, owner.captureFps)
            owner.captureActive = true
            owner.videoTrack?.setEnabled(true)
            owner.applyVideoSenderState(forceTrack = true)
            !isStopped()
        } catch (error: Exception) {
            Logging.e("ExternalVideoStart", "External video capture failed to start", error)
            // The failed capturer is taken down and the previous capturer is put back and restarted.
            if (owner.captureActive) owner.stopCapturer(capturer, "rtc_external_video")
            owner.captureActive = false
            runCatching { capturer.dispose() }
            if (owner.videoCapturer === capturer) {
                owner.videoCapturer = previous
                if (owner.savedCapturer === previous) owner.savedCapturer = null
                if (previous != null && wasActive) {
                    owner.captureActive = runCatching {
                        previous.startCapture(owner.captureWidth, owner.captureHeight, owner.captureFps)
                    }.isSuccess
                }
            }
            false
        }
    }
}

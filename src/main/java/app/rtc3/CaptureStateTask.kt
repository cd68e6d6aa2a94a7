/*
 * Runs deferred camera work for a WhipClient. Each task is stamped with the capture generation it
 * was created under, and a task from an older generation changes nothing. On the toggle path,
 * cameraEnabled is written under captureLock. Then, outside the lock, the task updates sender
 * state, creates a capturer if needed, and starts or stops capture to match shouldSendVideo.
 * Exceptions are logged and reported as FAILED through failureCallback.
 */
package app.rtc3

// Kind 0 refreshes the video sender state; kind 1 applies a camera capture toggle.
class CaptureStateTask private constructor(
    val kind: Int,
    private val client: WhipClient,
    private val enabled: Boolean,
    private val generation: Long,
) : () -> Any {
    /**
     * Both constructors take the same types, so argument order alone picks the kind: generation
     * before enabled gives kind 0.
     */
    constructor(client: WhipClient, generation: Long, enabled: Boolean) : this(0, client, enabled, generation)

    /**
     * Enabled before generation gives kind 1.
     */
    constructor(client: WhipClient, enabled: Boolean, generation: Long) : this(1, client, enabled, generation)

    override fun invoke(): Any {
        if (kind == 0) {
            // Generation and videoEnabled are read together under the lock; a mismatch means a
            // newer request has taken over.
            val current = synchronized(client.captureLock) {
                client.captureGeneration.get() == generation && client.videoEnabled == enabled
            }
            if (current && client.captureFailureReason == null) {
                client.applyVideoSenderState(true)
            }
            return Unit
        }
        val applied = synchronized(client.captureLock) {
            // A stale task leaves cameraEnabled unchanged and skips all later steps.
            if (client.captureGeneration.get() != generation) return@synchronized false
            client.cameraEnabled = enabled
            true
        }
        if (applied && client.captureFailureReason == null) {
            if (enabled) {
                client.cancelBlackFrameBootstrap("camera_capture_enabled")
            }
            client.applyVideoSenderState(true)
            val shouldSend = client.shouldSendVideo()
            val label = if (enabled) "enable_capture" else "disable_capture"
            try {
                var capturer = client.videoCapturer
                // A capturer is created only when none exists, video should be sent, and the audio
                // bridge, video source and texture helper are all set.
                if (capturer == null && shouldSend &&
                    client.audioBridge != null &&
                    client.videoSource != null &&
                    client.textureHelper != null
                ) {
                    capturer = client.createCameraCapturer(CameraEventsListener(client))
                    if (capturer != null) {
                        // The wrapped observer and the capturer are stored on the client before
                        // initialize runs.
                        val observer = client.createObserver(client.videoSource!!.capturerObserver)
                        client.capturerObserver = observer
                        client.videoCapturer = capturer
                        capturer.initialize(client.textureHelper!!, client.appContext, observer)
                    }
                }
                if (capturer != null) {
                    // captureActive stops the task from starting twice or stopping a capturer that
                    // is already idle.
                    if (shouldSend && !client.captureActive) {
                        capturer.startCapture(client.captureWidth, client.captureHeight, client.captureFps)
                        client.captureActive = true
                        client.markCaptureFrozen(label)
                    } else if (!shouldSend && client.captureActive) {
                        // When stopCapturer returns false, captureActive stays true and a block is
                        // reported. Only a stop that succeeds resets the frame counters and
                        // reports STOPPED.
                        if (!client.stopCapturer(capturer, "capture_state:$label")) {
                            client.reportCaptureBlocked("capture state stop timeout: $label")
                        } else {
                            client.captureActive = false
                            client.resetFrameCounters(true)
                            client.failureCallback?.invoke(CallState.STOPPED, CallErrorCode.OK)
                        }
                    }
                }
            } catch (exc: Exception) {
                logInfo(
                    "WhipClient",
                    "applyCaptureRunningState($label, enable=$shouldSend) failed: ${exc.message}",
                )
                client.failureCallback?.invoke(CallState.FAILED, client.classifyCameraError(exc.message))
            }
        }
        return Unit
    }

}

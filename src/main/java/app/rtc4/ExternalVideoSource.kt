package app.rtc4

import app.internal.MultiHolder

/**
 * Video supplied by the app instead of the camera. The core hands it a bridge to the current video
 * source (on the main looper) and tells it when a capture session it started has ended.
 */
interface ExternalVideoSource {
    fun attachBridge(bridge: MultiHolder)

    fun onCaptureSessionEnded(session: ExternalCaptureSession)
}

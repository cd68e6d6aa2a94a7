package app.rtc3

import app.webrtc.capture.FrameSource2

/**
 * Result callback of a VideoSourceController2 step, chosen by mode: 0 continues a successful claim
 * by starting the source of the controller's type, 1 frees the capture slot after a successful
 * stop. Both end by giving the result to callback.
 */
internal class CaptureResultCallback : (Boolean) -> Unit {
    private val mode: Int
    private val client: WhipClient
    private val controller: VideoSourceController2
    private val callback: (Boolean) -> Unit

    constructor(controller: VideoSourceController2, callback: (Boolean) -> Unit, client: WhipClient) {
        mode = 0
        this.controller = controller
        this.callback = callback
        this.client = client
    }

    constructor(client: WhipClient, controller: VideoSourceController2, callback: (Boolean) -> Unit) {
        mode = 1
        this.client = client
        this.controller = controller
        this.callback = callback
    }

    override fun invoke(success: Boolean) {
        when (mode) {
            0 -> {
                // A failed claim or a stopped controller reports false without starting anything.
                if (!success || controller.stopped.get()) {
                    callback(false)
                    return
                }
                when (controller.sourceType) {
                    FrameSource2.CAMERA -> client.enqueueStartWithCallback(
                        "rtc_start_camera",
                        coalesceLatest = true,
                        callback = callback,
                        work = CaptureStartAction(controller, client, 3)
                    )
                    // Non-null here, because externalCapturer is created exactly when sourceType
                    // is EXTERNAL.
                    FrameSource2.EXTERNAL -> controller.externalCapturer!!.start(callback)
                    else -> callback(false)
                }
            }
            else -> {
                // The slot is freed only on success and only while this controller still holds
                // it, so a failed stop keeps it.
                if (success && client.screenSource === controller) {
                    client.screenSource = null
                }
                callback(success)
            }
        }
    }
}

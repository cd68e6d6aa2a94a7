/*
 * Presents a WhipClient video source through the FrameProducer interface and behaves according to
 * the source type. Starting queues a coalesced claim job on the client. Stopping first cancels,
 * then per type it completes at once, queues a camera stop, delegates to the external capturer,
 * or, if this is still the client's screen source, bumps the source generation and queues a screen
 * stop. Only the EXTERNAL type creates a VideoSourceController, which receives the ready and state
 * callbacks. State changes reach the listener only while this controller is not stopped and is the
 * client's current screen source.
 */
package app.rtc3

import app.webrtc.capture.EntryCallback
import app.webrtc.capture.FrameProducer
import app.webrtc.capture.FrameSource
import app.webrtc.capture.FrameSource2
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import java.util.concurrent.atomic.AtomicBoolean

class VideoSourceController2(
    val client: WhipClient,
    expectedSource: VideoSource,
    val sourceType: FrameSource2,
    contextHolder: Any?

) : FrameProducer {
    val videoSource = expectedSource
    val stopped = AtomicBoolean()
    /**
     * Present only for EXTERNAL, so input is null for every other type.
     */
    val externalCapturer = if (sourceType == FrameSource2.EXTERNAL) {
        VideoSourceController(client)
    } else {
        null
    }
    var capturer: VideoCapturer? = null
    val disposed = AtomicBoolean()
    /**
     * Volatile so that a listener set by setOnStateChanged is seen by whichever thread calls
     * notifyStateChanged.
     */
    @Volatile
    var stateListener: EntryCallback? = null

    override val input: FrameSource?
        get() = externalCapturer

    override fun start(callback: (Boolean) -> Unit) {
        // The claim job asks for coalesceLatest, while both stop jobs pass false.
        client.enqueueStartWithCallback(
            "rtc_claim_video_source",
            coalesceLatest = true,
            callback = CameraStartGate(this, callback, client),
            work = CaptureStartAction(this, client, 1)
        )
    }

    override fun stopInput(callback: (Boolean) -> Unit) {
        // Sets stopped before any stop work, so notifyStateChanged ignores changes from then on.
        cancel()
        val clientCallback = CameraStartGate(client, this, callback)
        when (sourceType) {
            FrameSource2.NONE -> clientCallback(true)
            FrameSource2.CAMERA -> client.enqueueStartWithCallback(
                "rtc_stop_camera",
                coalesceLatest = false,
                callback = clientCallback,
                work = CaptureStartAction(client, this, 2)
            )
            // The non-null assertion holds because the external capturer exists exactly for the
            // EXTERNAL type.
            FrameSource2.EXTERNAL -> externalCapturer!!.stop(clientCallback)
            FrameSource2.SCREEN -> {
                // If another controller has become the client's screen source, this one reports
                // success without stopping anything.
                if (client.screenSource !== this) {
                    clientCallback(true)
                    return
                }
                client.sourceGeneration.incrementAndGet()
                client.enqueueStartWithCallback("stop_screen_capture", false, clientCallback, SessionTask(client, 5))
            }
        }
    }

    override fun cancel() {
        stopped.set(true)
        externalCapturer?.cancel()
    }

    override fun setReadyCallback(callback: EntryCallback) {
        externalCapturer?.readyCallback = callback
    }

    override fun setOnStateChanged(callback: EntryCallback) {
        stateListener = callback
        // The external capturer reports through notifyStateChanged, which applies the stopped and
        // screen-source checks before calling the listener.
        externalCapturer?.callback = ::notifyStateChanged
    }

    fun notifyStateChanged() {
        if (stopped.get() || client.screenSource !== this) return
        stateListener?.onStateChanged()
    }
}

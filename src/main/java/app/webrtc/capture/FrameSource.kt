package app.webrtc.capture

import app.rtc3.SubmitResult

/**
 * An external video input that a producer drives: it is started and stopped through the owner's
 * queue, takes frames while started, and reports its statistics.
 */
interface FrameSource {
    /** Starts the input; the callback gets true once frames can be submitted. */
    fun start(callback: (Boolean) -> Unit)

    /** Stops the input; the callback gets true once delivery has stopped. */
    fun stop(callback: (Boolean) -> Unit)

    /** Refuses every later frame at once, without waiting for a stop. */
    fun cancel()

    /** Sets the callback run when the input's state changes. */
    fun setOnStateChanged(callback: () -> Unit)

    /** Sets the callback run when the input is ready. */
    fun setReadyCallback(callback: EntryCallback)

    fun submitFrame(token: SourceIdentity, frame: I420InputFrame): SubmitResult

    fun snapshot(): ExternalVideoSessionSnapshot
}

package app.webrtc.capture

/**
 * Produces the frames of one video source entry. [input] is set only for external sources.
 */
interface FrameProducer {
    val input: FrameSource?

    /** Claims the capture slot and starts the source; the callback gets the result. */
    fun start(callback: (Boolean) -> Unit)

    /** Stops the source and gives up the slot; the callback gets the result. */
    fun stopInput(callback: (Boolean) -> Unit)

    /** Marks the producer stopped at once, so later state changes are dropped. */
    fun cancel()

    /** [cancel] as the call core's media teardown names it. */
    fun stop() = cancel()

    /** Sets the callback run when the source is ready. */
    fun setReadyCallback(listener: EntryCallback)

    /** Sets the callback run when the source's state changes. */
    fun setOnStateChanged(listener: EntryCallback)
}

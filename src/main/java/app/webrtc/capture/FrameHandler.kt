package app.webrtc.capture

/** Told of a source's frame events; [callback] is handed the source's snapshot. */
interface FrameHandler {
    val callback: (SourceSnapshot) -> Any?

    fun onFrame(event: FrameEvent)
}

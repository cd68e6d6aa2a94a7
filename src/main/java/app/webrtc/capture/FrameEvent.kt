package app.webrtc.capture

/** An event of a source's frame flow, handed to a [FrameHandler]. */
interface FrameEvent

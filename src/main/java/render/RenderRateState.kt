package render

/** What the previous stats report saw of a remote renderer, kept per stream key. */
class RenderRateState {
    var counter: FrameCounter? = null
    var lastSnapshot: FrameCounterSnapshot? = null
    var lastTimestamp: Long? = null
    var lastFramesDecoded: Long? = null
}

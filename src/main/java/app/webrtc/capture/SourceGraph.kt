package app.webrtc.capture

/** A video source that producers of each kind are built for. */
interface SourceGraph {
    /** The source itself; identifies the graph. */
    fun getVideoSource(): Any

    fun createFrameProducer(sourceType: FrameSource2, faceBatcher: Any?): FrameProducer

    fun setSourceActive(active: Boolean)

    /** The graph's state now; what a [GraphCallback] is handed when it becomes ready or stops. */
    fun snapshot(): SourceSnapshot
}

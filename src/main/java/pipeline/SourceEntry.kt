package pipeline

import app.webrtc.capture.EntryState
import app.webrtc.capture.FrameProducer
import app.webrtc.capture.FrameSource2
import app.webrtc.capture.SourceGraph
import kotlinx.coroutines.DisposableHandle

/** The one source VideoSourceController drives: its graph, type, producer and progress. */
class SourceEntry(
    val graph: SourceGraph,
    val sourceType: FrameSource2,
    val extra: Any?,
    val producer: FrameProducer,
    @JvmField
    var state: EntryState,
) {
    /** Pending start or stop timeout; disposed when the step completes. */
    var timeout: DisposableHandle? = null

    /** Set once the producer delivered its first frame. */
    var frameReceived = false

    /** Set once the retry trigger fired for this entry. */
    var readyReported = false
}

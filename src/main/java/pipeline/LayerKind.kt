package pipeline

import app.rtc3.TextureFrameConverter
import app.rtc3.VideoProcessingCallbackTargets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A pending release of a WhipClient capture pipeline (TaskLambda kind 6): the callback targets and
 * the texture converter to let go of on the GL handler. [succeeded] tells whether the release went
 * through; [doneLatch] is counted down when it has finished, successfully or not.
 */
class LayerKind internal constructor(
    val targets: VideoProcessingCallbackTargets?,
    internal val converter: TextureFrameConverter?,
) {
    val succeeded = AtomicBoolean(false)
    val doneLatch = CountDownLatch(1)
}

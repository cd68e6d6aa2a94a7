package render

import java.util.WeakHashMap
import org.webrtc.VideoSink

/**
 * Finds the FrameCounter of a renderer by its VideoSink. Keys are held weakly, so a renderer that
 * is dropped leaves the registry with it. Access is under this object's lock.
 */
object FrameCounterRegistry {
    @JvmField
    val counters = WeakHashMap<VideoSink, FrameCounter>()

    /** Shared counter for a user with no renderer; nothing ever presents frames on it. */
    @JvmField
    val placeholder = FrameCounter(true)

    @JvmStatic
    fun register(sink: VideoSink, counter: FrameCounter) {
        synchronized(this) {
            counters[sink] = counter
        }
    }
}

package render

import java.util.concurrent.ConcurrentHashMap
import org.webrtc.EglBase

/**
 * EGL contexts by native handle that a renderer must not be initialized with; the renderers check
 * it before init.
 */
object EglContextRegistry {
    @JvmField
    val contexts = ConcurrentHashMap<Long, EglBase.Context>()
}

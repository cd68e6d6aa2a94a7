package app.rtc4

/**
 * Frame observers currently attached to the surface helper; compared by value so an unchanged
 * set is not re-attached.
 */
data class FrameObserverBinding(
    val textureObservers: List<Any>,
    val cpuObservers: List<Any>,
)

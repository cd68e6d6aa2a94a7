package render

/**
 * Presented-frame count of one renderer. FrameCountObserver writes it and readers take a
 * FrameCounterSnapshot, both under this object's lock. A release resets framesPresented and bumps
 * releaseCount, so a reader can tell a reset from a slow renderer.
 */
class FrameCounter(@JvmField val frozen: Boolean) {
    @JvmField
    var framesPresented: Long = 0L

    @JvmField
    var releaseCount: Long = 0L
}

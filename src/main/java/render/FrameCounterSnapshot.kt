package render

/** The values of a FrameCounter read together under its lock. */
data class FrameCounterSnapshot(
    val framesPresented: Long,
    val releaseCount: Long,
    val frozen: Boolean,
)

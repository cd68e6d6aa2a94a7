package render

/**
 * The measured render rate of a remote video: frames presented per second, and whether the
 * counter it came from belongs to a frozen (placeholder) renderer. Both are null when no
 * measurement was possible.
 */
data class RenderRate(
    val framesPerSecond: Double? = null,
    val frozen: Boolean? = null,
)

package app.rtc3

/**
 * The frame callbacks a WhipClient capture pipeline hands frames to: the primary (texture stage)
 * and secondary (CPU stage) callbacks. Their element types were stripped from the build, so only
 * null entries can occur.
 */
class VideoProcessingCallbackTargets(
    val primaryCallbacks: List<Any?>,
    val secondaryCallbacks: List<Any?>,
)

/*
 * Groups a list of VideoProcessing instances with a list of VideoFrameProcessingObserver instances
 * so both pass as one value.
 */
package app.rtc3

internal data class VideoProcessingGlCallbackTargets(
    val processors: List<VideoProcessing>,
    val observers: List<VideoFrameProcessingObserver>
)

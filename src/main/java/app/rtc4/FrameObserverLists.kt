package app.rtc4

/** Frame observers split by where they tap the capture: the source or the preview. */
data class FrameObserverLists(
    val sourceObservers: List<Any?>,
    val previewObservers: List<Any?>,
)

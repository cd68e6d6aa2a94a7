package app.rtc3

/** 组装好的视频处理链。 */
data class VideoProcessingPipeline(
    val orderedProcessors: List<Any>,
    val textureProcessors: List<Any>,
    val cpuProcessors: List<Any>,
    val textureObservers: List<Any>,
    val cpuObservers: List<Any>,
)

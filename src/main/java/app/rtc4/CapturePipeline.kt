/*
 * Holds the texture-path and CPU-path frame observer lists, and toString reports both processors
 * as null.
 */
package app.rtc4

data class CapturePipeline(
    val textureObservers: List<observer.VideoFrameObserver>,
    val cpuObservers: List<observer.VideoFrameObserver>,
) {
    override fun toString(): String =
        "CaptureVideoProcessingPipeline(textureProcessor=null, cpuProcessor=null, textureObservers=" + textureObservers +
            ", cpuObservers=" + cpuObservers + ")"
}

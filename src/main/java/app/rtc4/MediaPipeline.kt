package app.rtc4

/**
 * The core's local video graph once createMediaGraph has built it (RtcCallCore.mediaPipeline is
 * null before and after leave). [videoSource] is the source the graph captures into;
 * [applyVideoSource] makes it follow the core's current capture profile and capture state.
 */
class MediaPipeline(val core: RtcCallCore) {
    /** Null while the core has no video source. */
    val videoSource: Source?
        get() = if (core.videoSource != null) Source() else null

    /** The graph's video source; externalSource says it takes pushed frames instead of the camera. */
    inner class Source {
        var externalSource: Boolean
            get() = core.externalVideoSource
            set(value) {
                core.externalVideoSource = value
            }
    }

    /**
     * Adapts the source to the capture profile, then starts, stops or toggles capture (camera or
     * the external source, as [source] says) to match.
     */
    fun applyVideoSource(source: Source) {
        core.videoSource?.adaptOutputFormat(core.captureWidth, core.captureHeight, core.captureFps)
        core.applyCaptureState()
    }
}

package app.rtc3

/**
 * Configuration for a live stream.
 */
data class StreamConfig(
    var width: Int,
    var height: Int,
    var fps: Int,
    val iFrameInterval: Int,
    val videoBitrate: Int,
    val audioBitrate: Int,
    val audioSampleRate: Int,
    val audioChannelCount: Int,
    var enableAdaptiveBitrate: Boolean,
    val maxRetryCount: Int,
    val retryDelayMs: Long,
    val orientation: Orientation,
    val facing: String?,
    val protocol: String? = null,
    val host: String?,
    val appName: String?,
    val streamName: String,
    val streamKey: String?,
    val publishUrl: String?,
    val isAudioOnly: Boolean,
    var minVideoBitrateKbps: Int,
    var maxVideoBitrateKbps: Int,
    val xorKeyHex: String?,
    val autoFramingEnabled: Boolean = false,
)

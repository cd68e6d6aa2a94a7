package app.rtc3

/**
 * All four audio processing switches default to on; verboseSdpLog and preferCamera1 default to
 * off.
 */
data class WhipConfig(
    val streamConfig: StreamConfig,
    val verboseSdpLog: Boolean = false,
    val enableAudioEchoCancellation: Boolean = true,
    val enableAudioNoiseSuppression: Boolean = true,
    val enableAudioAutoGainControl: Boolean = true,
    val enableAudioHighPassFilter: Boolean = true,
    val preferCamera1: Boolean = DEFAULT_PREFER_CAMERA1,
) {
    companion object {
        // Default for preferCamera1; an explicit value passed to WhipConfig overrides it.
        const val DEFAULT_PREFER_CAMERA1: Boolean = false

    }
}

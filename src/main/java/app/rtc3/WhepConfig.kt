/*
 * Bundles connection settings with defaults: HTTP timeouts, retry count and delay, SDP logging,
 * audio and video-sink switches, stream naming, URL and header handling, decode strategy and
 * reconnect limits. The only behaviour is isSdpLoggingEnabled, which returns verboseSdpLog.
 */
package app.rtc3

data class WhepConfig(
    val connectTimeoutMs: Int = 8000,
    val readTimeoutMs: Int = 8000,
    val retryCount: Int = 2,
    val retryDelayMs: Long = 600L,
    val verboseSdpLog: Boolean = false,
    val enableAudioProcessing: Boolean = true,
    val enableProxyVideoSink: Boolean = true,
    val appName: String = "live",
    val streamName: String = "test110",
    val jitterBufferTargetMs: Int? = null,
    val forceExactUrl: Boolean = false,
    val xorKeyHex: String = "",
    val hostHeader: String? = null,
    val videoDecodeStrategy: VideoDecodeStrategy = VideoDecodeStrategy.AUTO,
    val retryInitialHttpFailures: Boolean = false,
    @JvmField
    val persistentReconnectMaxAttempts: Int = 0,
    val sessionOnlySubscribe: Boolean = false
) {
    fun isSdpLoggingEnabled(): Boolean = verboseSdpLog
}

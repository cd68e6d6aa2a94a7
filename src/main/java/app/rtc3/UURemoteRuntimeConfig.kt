package app.rtc3

/**
 * 远程运行时配置结构体
 */
data class UURemoteRuntimeConfig(
    val disableH265Codec: Boolean?,
    val forceSoftwareDecoder: Boolean?,
    val forceSoftwareEncoder: Boolean?,
    val maxDecoderCap: Int?,
    val preferredCodec: String?,
    val audioCodecType: String?,
    val firstFrameTimeout: Long?,
    val bufferMinSeconds: Double?,
    val bufferMaxSeconds: Double?,
    val maxRetryAttempts: Int?,
    val retryIntervalSeconds: Double?,
    val protocolPriority: String?,
    val videoAdaptiveLevel: Int?,
    val videoMinBitrate: Int?,
    val videoMaxBitrate: Int?,
    val videoBandwidthAdjust: String?,
    val enableFrameDrop: Boolean?,
    val connectionTimeout: Long?,
    val maxBitrate: Int?,
    val enableFec: Boolean?,
    val enableFecForVideo: Boolean?,
    val fecProtectionLevel: Int?,
    val audioBitrateLimit: Int?,
    val audioSampleRate: Int?,
    val audioChannelCount: Int?,
    val rendererType: String?,
    val logLevel: String?,
    val enableLogFileOutput: Boolean?,
    val disableSdkVersion: List<Any?>?,
)

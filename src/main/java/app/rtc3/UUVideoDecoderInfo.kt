package app.rtc3

/**
 * Information about the video decoder in use.
 */
data class UUVideoDecoderInfo(
    val requestedStrategy: VideoDecodeStrategy,
    val isHardwareDecode: Boolean?,
    val videoDecoder: String?,
    val fallbackReason: DecoderFallbackReason?,
    val nativeErrorCode: Int? = null
)

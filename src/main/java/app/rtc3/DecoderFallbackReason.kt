package app.rtc3

/**
 * Why playback left the requested video decoder: it failed to start, or it failed while decoding
 * (the two decoder phases WhepClient reports).
 */
enum class DecoderFallbackReason {
    DECODER_INITIALIZATION,
    DECODER_RUNTIME,
}

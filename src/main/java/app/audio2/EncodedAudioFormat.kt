/*
 * Describes an encoded audio stream by codec, sample rate in hertz and channel count.
 */
package app.audio2

public data class EncodedAudioFormat(
    val codec: String,
    val sampleRateHz: Int,
    val channels: Int,
)

/*
 * Immutable video encoding settings for a call, tagged with a revision number.
 */
package app.rtc4

data class InteractiveVideoRuntimeConfig(
    val width: Int,
    val height: Int,
    val fps: Int,
    val minBitrateKbps: Int,
    val maxBitrateKbps: Int,
    val adaptiveEnabled: Boolean,
    val degradationPreference: DegradationPreference,
    val sourceType: VideoSource2,
    val revision: Long,
)

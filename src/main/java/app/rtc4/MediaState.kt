/*
 * The local video source paired with its enabled flag.
 */
package app.rtc4

data class MediaState(
    val source: VideoSource2,
    val enabled: Boolean,
)

package app.rtc4

/**
 * Whether local video is being published, with the off reason that is signalled when it is not
 * (RtcCallCore.videoPublishState gives USER while publishing).
 */
data class VideoPublishState(
    val enabled: Boolean,
    val reason: VideoOffReason,
)

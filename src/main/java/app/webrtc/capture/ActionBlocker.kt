package app.webrtc.capture

/** Why the local video may not be published; publishing is allowed only when none applies. */
enum class ActionBlocker {
    /** The user turned the camera off and no screen is shared. */
    USER_VIDEO_DISABLED,
    /** The business side muted the video. */
    BUSINESS_MUTED,
    /** The administrator does not allow video. */
    ADMIN_DENIED,
}

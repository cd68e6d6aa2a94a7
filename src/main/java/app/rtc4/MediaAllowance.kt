package app.rtc4

/**
 * Server-side permission to publish audio and video, as set by ADMIN_CONTROL; RtcCallCore changes
 * both flags under this object's own lock.
 */
class MediaAllowance {
    @JvmField var audioAllowed = true
    @JvmField var videoAllowed = true
}

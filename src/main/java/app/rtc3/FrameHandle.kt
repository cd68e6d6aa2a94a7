package app.rtc3

/**
 * One CPU video frame with its rotation and timestamp. The handle owns one reference of [frame];
 * [release] gives it back.
 */
class FrameHandle(
    @JvmField val frame: RefCountedVideoFrame,
    @JvmField val rotation: Int,
    @JvmField val timestampNs: Long,
    /** Optional data carried with the frame; every current caller passes null. */
    @JvmField val extras: Any?,
) {
    fun release() {
        frame.release()
    }
}

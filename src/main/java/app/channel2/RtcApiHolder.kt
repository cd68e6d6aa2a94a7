package app.channel2

/**
 * The Agora side of the rtc_sdk RtcHostApi. [api] is the shared object whose setUpRtcHostApi binds
 * the host API channels to an implementation.
 */
interface RtcApiHolder {
    fun muteLocalVideo(mute: Boolean)

    /** The call screen's camera button: a muted camera stops the local video stream. */
    fun setCameraMuted(muted: Boolean) = muteLocalVideo(muted)

    companion object {
        @JvmField
        val api: RtcHostApi2 = RtcHostApi2.INSTANCE
    }
}

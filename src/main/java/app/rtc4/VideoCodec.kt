package app.rtc4

/** Video codec preferred in the offer SDP. */
enum class VideoCodec {
    H264,
    VP8,
}

package app.audio2

/**
 * The media stack an audio session runs on: the WebRTC mixer and device module, or the RTMP
 * pusher, which has no native audio bridge to check.
 */
enum class AudioBackend {
    WEBRTC,
    RTMP,
}

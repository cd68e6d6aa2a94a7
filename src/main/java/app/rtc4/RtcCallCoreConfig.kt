/*
 * Carries the settings a call core starts from and rejects bad values while it is being built.
 * Each failed require in init throws IllegalArgumentException with its message.
 */
package app.rtc4

import com.pedro.encoder.input.video.CameraHelper

data class RtcCallCoreConfig(
    val signalingUrl: String?,
    val vhost: String,
    val channelName: String,
    val userId: String,
    val callType: CallType,
    val authToken: String?,
    val tokenExpiresAtSec: Long?,
    val tokenSecret: String?,
    val tokenTtlSeconds: Long,
    val cameraFacing: CameraHelper.Facing,
    val videoWidth: Int,
    val videoHeight: Int,
    val videoFps: Int,
    val audioSampleRate: Int,
    val audioChannelCount: Int,
) {
    init {
        require(
            signalingUrl == null ||
                signalingUrl.startsWith("ws://") ||
                signalingUrl.startsWith("wss://")
        ) {
            "signalingUrl must be ws:// or wss://"
        }
        require(channelName.isNotBlank()) { "channelName cannot be blank" }
        // The blank check runs first so that it gives its own message; the pattern then rejects
        // underscores, spaces and non-ASCII letters, so "room_1" fails.
        require(channelName.matches(CHANNEL_NAME_PATTERN)) { "channelName must match [A-Za-z0-9]+" }
        require(userId.isNotBlank()) { "userId cannot be blank" }
        // userId is checked against the same pattern as channelName.
        require(userId.matches(CHANNEL_NAME_PATTERN)) { "userId must match [A-Za-z0-9]+" }
        require(videoWidth > 0 && videoHeight > 0) { "video dimensions must be positive" }
        // The range is inclusive, so 60 passes while 0 and 61 fail; the audio values and
        // tokenTtlSeconds are not checked.
        require(videoFps in 1..60) { "videoFps must be between 1 and 60" }
    }

    private companion object {
        private val CHANNEL_NAME_PATTERN = "^[A-Za-z0-9]+$".toRegex()
    }
}

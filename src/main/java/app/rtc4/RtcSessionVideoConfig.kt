/*
 * Describes session video settings with defaults of 640x360 at 20 fps, H.264, a front camera and a
 * 500–1200 kbps bitrate range. Nothing is validated, so a minimum above the maximum is accepted.
 */
package app.rtc4

import com.pedro.encoder.input.video.CameraHelper

data class RtcSessionVideoConfig(
    val width: Int = 640,
    val height: Int = 360,
    val fps: Int = 20,
    val codecType: VideoCodec = VideoCodec.H264,
    val bitrateMode: VideoBitrateMode = VideoBitrateMode.STANDARD,
    val minBitrateKbps: Int = 500,
    val maxBitrateKbps: Int = 1200,
    val cameraFacing: CameraHelper.Facing = CameraHelper.Facing.FRONT,
    val orientationMode: OrientationMode = OrientationMode.ADAPTIVE,
    val degradationPreference: DegradationPreference = DegradationPreference.Balanced,
    val mirrorMode: MirrorMode = MirrorMode.AUTO,
)

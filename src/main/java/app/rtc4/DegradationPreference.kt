package app.rtc4

/**
 * What the video sender gives up first under constraint; RtcVideoSenderPolicies maps each value to
 * WebRTC's RtpParameters.DegradationPreference.
 */
enum class DegradationPreference {
    Disabled,
    Framerate,
    Resolution,
    Balanced,
}

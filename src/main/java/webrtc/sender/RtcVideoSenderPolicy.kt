/*
 * Sender limits in bps and fps; null limits are skipped when applied.
 */
package webrtc.sender

import org.webrtc.RtpParameters

data class RtcVideoSenderPolicy(
    val minBitrateBps: Int?,
    val maxBitrateBps: Int?,
    val maxFramerate: Int?,
    val degradationPreference: RtpParameters.DegradationPreference
)

/*
 * Turns raw kbps and framerate settings into an RtcVideoSenderPolicy. Non-positive values become
 * null, which leaves the sender's current value alone when applied. A minimum above the maximum is
 * lowered to it, and bitrates are clamped and scaled to bps. The degradation preference depends on
 * whether adaptive mode is on.
 */
package webrtc.sender

import app.rtc3.WhipHelper
import app.error.TypedException
import app.rtc4.DegradationPreference
import app.util.MathUtils
import org.webrtc.RtpParameters

internal object RtcVideoSenderPolicies {
    private const val TAG = "RtcVideoSenderPolicy"
    
    /**
     * Clamps to 1..Int.MAX_VALUE / 1000 before multiplying, so the product fits in an Int; e.g.
     * 3,000,000 kbps is clamped to 2,147,483 and gives 2,147,483,000 bps, with a log line.
     */
    private fun toBitrateBps(kbps: Int) = MathUtils.clampInt(
        value = kbps,
        min = 1,
        max = Int.MAX_VALUE / 1000
    ).also {
        if (it != kbps) {
            WhipHelper.logInfo(
                TAG,
                "Clamp bitrate conversion from ${kbps}kbps to ${it}kbps"
            )
        }
    } * 1000
    
    fun create(
        minBitrateKbps: Int,
        maxBitrateKbps: Int,
        maxFramerate: Int,
        degradationPreference: DegradationPreference,
        adaptiveVideoSenderPolicy: Boolean
    ): RtcVideoSenderPolicy {
        // A non-positive maximum becomes null, so the sender keeps its existing maximum instead of
        // receiving 0.
        val validMaxBitrateKbps = maxBitrateKbps.takeIf { it > 0 }
        if (validMaxBitrateKbps == null) {
            WhipHelper.logInfo(
                TAG,
                "Ignore invalid maxBitrateKbps=$maxBitrateKbps; 0 does not clear the Sender limit"
            )
        }
        
        var validMinBitrateKbps = minBitrateKbps.takeIf { it > 0 }
        if (validMinBitrateKbps == null) {
            WhipHelper.logInfo(
                TAG,
                "Ignore invalid minBitrateKbps=$minBitrateKbps; existing Sender value is preserved"
            )
        }
        
        // Clamp min to max so that min > max never reaches WebRTC.
        if (validMinBitrateKbps != null && validMaxBitrateKbps != null && validMinBitrateKbps > validMaxBitrateKbps) {
            WhipHelper.logInfo(
                TAG,
                "Clamp minBitrateKbps=$validMinBitrateKbps to maxBitrateKbps=$validMaxBitrateKbps"
            )
            // E.g. min 3000 and max 2000 kbps give min 2000; the check runs only when both are
            // set, so a minimum given alone is kept whatever its size.
            validMinBitrateKbps = validMaxBitrateKbps
        }
        
        // Conversion comes after the min/max comparison, which is done in kbps.
        val minBitrateBps = validMinBitrateKbps?.let(::toBitrateBps)
        val maxBitrateBps = validMaxBitrateKbps?.let(::toBitrateBps)
        
        val validMaxFramerate = maxFramerate.takeIf { it > 0 }
        if (validMaxFramerate == null) {
            WhipHelper.logInfo(
                TAG,
                "Ignore invalid maxFramerate=$maxFramerate; existing Sender value is preserved"
            )
        }
        
        // With adaptive mode off, DISABLED is used whatever preference was passed; otherwise
        // Disabled maps to MAINTAIN_RESOLUTION, like Resolution, and any other value throws
        // TypedException.
        val degradationPreferenceResult = when {
            !adaptiveVideoSenderPolicy -> RtpParameters.DegradationPreference.DISABLED
    
            else -> when (degradationPreference) {
                DegradationPreference.Disabled -> RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                DegradationPreference.Framerate -> RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
                DegradationPreference.Resolution -> RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                DegradationPreference.Balanced -> RtpParameters.DegradationPreference.BALANCED
                else -> throw TypedException(false)
            }
        }
        
        return RtcVideoSenderPolicy(
            minBitrateBps = minBitrateBps,
            maxBitrateBps = maxBitrateBps,
            maxFramerate = validMaxFramerate,
            degradationPreference = degradationPreferenceResult
        )
    }
}

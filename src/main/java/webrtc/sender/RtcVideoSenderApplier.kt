/*
 * Copies a sender policy onto the first encoding of an RtpSender's parameters and writes them
 * back, turning the outcome into a SenderResult. apply reads the current parameters, lets
 * applyToParameters set the non-null limits and the degradation preference, then calls
 * setParameters. No encoding, a false return from setParameters and any thrown error map to
 * NoEncodingResult, RejectedResult and Failed.
 */
package webrtc.sender

import app.rtc3.WhipHelper
import org.webrtc.RtpParameters
import org.webrtc.RtpSender

internal object RtcVideoSenderApplier {
    private const val TAG = "RtcVideoSenderApplier"
    
    fun applyToParameters(
        parameters: RtpParameters,
        policy: RtcVideoSenderPolicy
    ): Boolean {
        // Only the first encoding is changed; with none, nothing is touched and false is returned.
        val encoding = parameters.encodings.firstOrNull() ?: return false
        policy.minBitrateBps?.let {
            encoding.minBitrateBps = it
        }
        policy.maxBitrateBps?.let {
            encoding.maxBitrateBps = it
        }
        policy.maxFramerate?.let {
            encoding.maxFramerate = it
        }
        // Written whenever an encoding exists, unlike the nullable limits, which keep their
        // current values when null.
        parameters.degradationPreference = policy.degradationPreference
        return true
    }
    
    fun apply(
        sender: RtpSender,
        policy: RtcVideoSenderPolicy
    ): SenderResult {
        return try {
            val parameters = sender.parameters
            if (!applyToParameters(
                    parameters,
                    policy
                )
            ) {
                WhipHelper.logInfo(
                    TAG,
                    "Video Sender has no encoding; policy was not applied"
                )
                NoEncodingResult
            } else if (sender.setParameters(parameters)) {
                AppliedResult
            } else {
                WhipHelper.logInfo(
                    TAG,
                    "Video Sender rejected setParameters"
                )
                RejectedResult
            }
        } catch (error: Throwable) {
            WhipHelper.logWarnWithThrowable(
                TAG,
                "Applying video Sender parameters failed: ${error.message}",
                error
            )
            Failed(error)
        }
    }
}

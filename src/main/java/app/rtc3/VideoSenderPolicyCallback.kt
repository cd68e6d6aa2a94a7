/*
 * Logs the outcome of applying a DesiredVideoSenderPolicy, tagged with a label, an epoch, the
 * policy's revision and the attempt count.
 */
package app.rtc3

import webrtc.sender.AppliedResult
import webrtc.sender.SenderResult

internal class VideoSenderPolicyCallback(
    private val label: String,
    private val epoch: Long,
    private val policy: DesiredVideoSenderPolicy
) : (SenderResult, Int) -> Unit {
    override fun invoke(result: SenderResult, attempts: Int) {
        // Any result other than AppliedResult counts as a failure and is printed in the message.
        val applied = result == AppliedResult
        // The revision is read when the callback runs, not when it was created.
        val revision = policy.revision
        if (applied) {
            WhipHelper.logInfo("WhipClient", "Video Sender policy applied ($label, epoch=$epoch, revision=$revision, attempts=$attempts)")
        } else {
            WhipHelper.logInfo("WhipClient", "Video Sender policy failed ($label, epoch=$epoch, revision=$revision, attempts=$attempts): $result")
        }
    }
}

/*
 * Checks whether a sender-related task is still current: true only when an active holder exists
 * and the epoch, the exact RtpSender instance and the policy revision all still match.
 */
package app.rtc3

import org.webrtc.RtpSender

internal class SenderTaskCheck(
    val client: WhipClient,
    val epoch: Long,
    val sender: RtpSender,
    val policy: DesiredVideoSenderPolicy
) : () -> Boolean {
    override fun invoke(): Boolean {
        val holderMatches = client.activeHolder?.let {
            client.holderEpoch == epoch &&
                client.videoSender === sender &&
                it.epoch == epoch &&
                policy.revision == client.runtimeSnapshot.revision
        } ?: false
        return holderMatches
    }
}

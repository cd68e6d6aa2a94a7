package androidx.camera.core

import app.rtc4.ParticipantInfo
import app.rtc4.RemoteVideoSignalState
import app.rtc4.RtcCallCore

/**
 * The program's own merged Runnable (R8 placed it in CameraX's package); [kind] picks the branch
 * and each branch casts the captured values to what it expects.
 */
class m(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            // A group participant's media state was applied (RoomPublishController.upsertPeer):
            // first is the (audio, video) override pair the player recorded, second the changed
            // remote video state (null when unchanged), third the call, fourth the participant.
            // Tells the listener the way a signalled media state does.
            19 -> {
                @Suppress("UNCHECKED_CAST")
                val overrides = first as Pair<Boolean?, Boolean?>
                val changedState = second as RemoteVideoSignalState?
                val call = third as RtcCallCore
                val userId = (fourth as ParticipantInfo).userId
                overrides.first?.let { audio -> call.listener.setRemoteAudio(userId, audio) }
                overrides.second?.let { video ->
                    if (video) call.listener.onVideoEnabled(userId) else call.listener.onVideoDisabled(userId)
                }
                changedState?.let { state -> call.listener.setRemoteVideo(userId, state.enabled, state.offReason) }
            }
            else -> throw IllegalStateException("m: unknown kind $kind")
        }
    }
}

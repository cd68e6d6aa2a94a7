/*
 * Receives Agora engine callbacks and turns them into app event objects, each posted through
 * AgoraController.runOnMainThread so it runs on the main looper instead of the engine's callback
 * thread. Signed Int uids are widened to unsigned Long values, and Int state and reason codes
 * become the app's enums or Long fields. Callbacks overridden with Unit are dropped. Join success
 * and the first remote audio frame also call logAudioState before posting.
 */
package agora.engine

import app.channel2.AudioVolumeIndicationEvent
import app.channel2.ChannelKind
import app.channel2.ConnectionStateChangedEvent
import app.channel2.ErrorEvent
import app.channel2.FirstRemoteAudioFrameEvent2
import app.channel2.JoinChannelSuccessEvent
import app.channel2.NetworkQualityEvent
import app.channel2.PhaseKind
import app.channel2.RemoteAudioStateChangedEvent
import app.channel2.RemoteState
import app.channel2.RemoteVideoStateChangedEvent
import app.channel2.RemoteVideoStatsEvent
import app.channel2.RtcVolumeInfo
import app.channel2.TokenPrivilegeWillExpireEvent
import app.channel2.UserJoinedEvent
import app.channel2.UserOfflineEvent
import com.pedro.library.base.h_2
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler

class RtcEventHandler(
    private val controller: AgoraController,
) : IRtcEngineEventHandler() {

    override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
        AgoraController.logAudioState(controller)
        // toUInt().toLong() reads the uid as unsigned, so -1 becomes 4294967295 rather than a
        // negative id.
        controller.runOnMainThread(
            h_2(
                15,
                controller,
                JoinChannelSuccessEvent(
                    uid.toUInt().toLong(),
                    elapsed.toLong(),
                    channel,
                ),
            ),
        )
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        controller.runOnMainThread(
            h_2(
                9,
                controller,
                UserJoinedEvent(uid.toUInt().toLong(), elapsed.toLong()),
            ),
        )
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        // Reason 0 is a normal quit and 2 a switch to audience; 1 and any unknown reason count as
        // DROPPED.
        val channelKind = when (reason) {
            0 -> ChannelKind.QUIT
            2 -> ChannelKind.BECOME_AUDIENCE
            else -> ChannelKind.DROPPED
        }

        controller.runOnMainThread(
            h_2(
                16,
                controller,
                UserOfflineEvent(uid.toUInt().toLong(), channelKind),
            ),
        )
    }

    /**
     * The first remote video frame is ignored; remote video changes reach the app only through
     * onRemoteVideoStateChanged.
     */
    override fun onFirstRemoteVideoFrame(uid: Int, width: Int, height: Int, elapsed: Int) = Unit

    override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        // States 1 to 4 map directly; 0 and any unknown state become STOPPED, and the reason code
        // is passed on unchanged as a Long.
        val remoteState = when (state) {
            1 -> RemoteState.STARTING
            2 -> RemoteState.DECODING
            3 -> RemoteState.FROZEN
            4 -> RemoteState.FAILED
            else -> RemoteState.STOPPED
        }

        controller.runOnMainThread(
            h_2(
                6,
                controller,
                RemoteVideoStateChangedEvent(
                    uid.toUInt().toLong(),
                    remoteState,
                    reason.toLong(),
                ),
            ),
        )
    }

    override fun onRemoteVideoStats(remoteStats: IRtcEngineEventHandler.RemoteVideoStats?) {
        // Null stats produce no event at all.
        val stats = remoteStats ?: return
        val remoteVideoStatsEvent = RemoteVideoStatsEvent(
            stats.uid.toUInt().toLong(),
            stats.decoderOutputFrameRate.toLong(),
            stats.rendererOutputFrameRate.toLong(),
            stats.width.toLong(),
            stats.height.toLong(),
            stats.receivedBitrate.toLong(),
        )

        controller.runOnMainThread(h_2(8, controller, remoteVideoStatsEvent))
    }

    override fun onLocalVideoStats(
        source: Constants.VideoSourceType?,
        stats: IRtcEngineEventHandler.LocalVideoStats?,
    ) = Unit

    override fun onLocalAudioStats(stats: IRtcEngineEventHandler.LocalAudioStats?) = Unit

    override fun onRemoteAudioStats(stats: IRtcEngineEventHandler.RemoteAudioStats?) = Unit

    override fun onAudioVolumeIndication(
        speakers: Array<out IRtcEngineEventHandler.AudioVolumeInfo>?,
        totalVolume: Int,
    ) {
        // Null speakers become an empty list, so an event carrying only totalVolume is still
        // posted.
        val rtcVolumesInfo = speakers.orEmpty().map { info ->
            RtcVolumeInfo(
                info.uid.toUInt().toLong(),
                info.volume.toLong(),
            )
        }

        controller.runOnMainThread(
            h_2(
                17,
                controller,
                AudioVolumeIndicationEvent(
                    rtcVolumesInfo,
                    totalVolume.toLong(),
                ),
            ),
        )
    }

    override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        // Same table as for remote video: 0 and any unknown state become STOPPED.
        val remoteState = when (state) {
            1 -> RemoteState.STARTING
            2 -> RemoteState.DECODING
            3 -> RemoteState.FROZEN
            4 -> RemoteState.FAILED
            else -> RemoteState.STOPPED
        }

        controller.runOnMainThread(
            h_2(
                12,
                controller,
                RemoteAudioStateChangedEvent(
                    uid.toUInt().toLong(),
                    remoteState,
                    reason.toLong(),
                ),
            ),
        )
    }

    override fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {
        // Audio routing is read when the first remote audio arrives, as on join success.
        AgoraController.logAudioState(controller)
        controller.runOnMainThread(
            h_2(
                14,
                controller,
                FirstRemoteAudioFrameEvent2(
                    uid.toUInt().toLong(),
                    elapsed.toLong(),
                ),
            ),
        )
    }

    override fun onLocalAudioStateChanged(state: Int, reason: Int) = Unit

    override fun onAudioRouteChanged(routing: Int) = Unit

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        // States 2 to 5 map to their phases; 1 and any unknown state become DISCONNECTED.
        val connectionState = when (state) {
            2 -> PhaseKind.CONNECTING
            3 -> PhaseKind.CONNECTED
            4 -> PhaseKind.RECONNECTING
            5 -> PhaseKind.FAILED
            else -> PhaseKind.DISCONNECTED
        }

        controller.runOnMainThread(
            h_2(
                13,
                controller,
                ConnectionStateChangedEvent(
                    connectionState,
                    reason.toLong(),
                ),
            ),
        )
    }

    override fun onError(err: Int) {
        // The message is built only from the code, so err 110 gives "Agora error 110".
        controller.runOnMainThread(
            h_2(
                7,
                controller,
                ErrorEvent(
                    err.toLong(),
                    "Agora error $err",
                ),
            ),
        )
    }

    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
        // Both quality codes pass through unchanged; only the uid is widened as unsigned.
        controller.runOnMainThread(
            h_2(
                10,
                controller,
                NetworkQualityEvent(
                    uid.toUInt().toLong(),
                    txQuality.toLong(),
                    rxQuality.toLong(),
                ),
            ),
        )
    }

    override fun onTokenPrivilegeWillExpire(token: String) {
        // The expiring token is forwarded unchanged.
        controller.runOnMainThread(
            h_2(
                11,
                controller,
                TokenPrivilegeWillExpireEvent(token),
            ),
        )
    }
}

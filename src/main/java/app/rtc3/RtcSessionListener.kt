package app.rtc3

import app.rtc4.ConnectionState
import rtc.LocalAudioReason
import rtc.LocalAudioState
import rtc.LocalVideoReason
import rtc.LocalVideoState
import rtc.NetworkQuality
import rtc.RemoteAudioState
import rtc.RemoteStateReason
import rtc.RemoteVideoState
import rtc.RtcStatsReport
import rtc.ScreenShareState

/**
 * The events a call session (session.RtcSession) hands to its owner's delegate, on the main
 * thread through RtcSession.postWithGeneration. Every event has an empty default, so a delegate
 * takes only the events it cares about.
 */
interface RtcSessionListener {
    fun onJoinChannelSuccess(channel: String, userId: String) {}

    fun onLeaveChannel(durationSeconds: Long) {}

    fun onError(code: String, message: String, numericCode: Int) {}

    fun onRtcStats(stats: RtcStatsReport, userId: String?) {}

    fun onNetworkQuality(uplink: NetworkQuality, downlink: NetworkQuality, userId: String?) {}

    fun onConnectionStateChanged(state: ConnectionState) {}

    fun onLocalAudioStateChanged(state: LocalAudioState, reason: LocalAudioReason) {}

    fun onLocalVideoStateChanged(state: LocalVideoState, reason: LocalVideoReason) {}

    fun onRemoteAudioStateChanged(state: RemoteAudioState, userId: String, reason: RemoteStateReason) {}

    fun onRemoteVideoStateChanged(state: RemoteVideoState, userId: String, reason: RemoteStateReason) {}

    fun onScreenShareStateChanged(state: ScreenShareState) {}

    fun onFirstRemoteVideoFrame(userId: String, elapsedMs: Long) {}

    fun onFirstRemoteAudioFrame(userId: String, elapsedMs: Long) {}

    fun onRemoteVideoSizeChanged(userId: String, width: Int, height: Int) {}

    /** A remote user joined the call (PeerEventHandler.onPeerJoin). */
    fun onPeerUserJoin(userId: String) {}

    /** A remote user left the call; [code] is the leave reason (PeerEventHandler.onPeerLeave). */
    fun onRemotePeerLeave(code: Int, userId: String) {}

    /** A remote user's audio or video subscription changed (PeerEventHandler.setRemoteAudio/Video). */
    fun onPeerUserState() {}
}

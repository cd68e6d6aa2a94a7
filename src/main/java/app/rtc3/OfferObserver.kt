/*
 * Every handler that changes state first checks that its session is still the client's current
 * one. ICE and peer-connection state changes drive the shared sessionActive flag, and remote
 * tracks set holderReady. Both paths end in WhepPlayJob.startWhenReady, called each time with the
 * same holder reference and flags.
 */
package app.rtc3

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoTrack

/**
 * PeerConnection.Observer of one WHEP play session (WhepPlayJob). ICE connected sets
 * [sessionActive], the first remote track sets [holderReady]; whichever comes last starts the
 * media watchdog through WhepPlayJob.startWhenReady. Remote tracks go to the client: video to the
 * render target, audio to the playout callback. An ICE failure asks the client to reconnect.
 * Events of a superseded session are ignored.
 */
class OfferObserver(
    private val sessionActive: AtomicBoolean,
    private val client: WhepClient,
    private val sessionId: Long,
    private val holderRef: Ref.ObjectRef<PeerConnectionHolder?>,
    private val holderReady: AtomicBoolean,
    private val request: WhepConfig,
) : PeerConnection.Observer {

    /**
     * This check runs first in every state-changing handler, so callbacks still arriving for a
     * replaced session cannot touch the client.
     */
    private fun isCurrent(): Boolean = WhepPlayJob.isSessionCurrent(client, sessionId)

    /**
     * This has no current-session check, so signaling changes of a stale session still reach the
     * verbose log.
     */
    override fun onSignalingChange(state: PeerConnection.SignalingState?) {
        WhipHelper.logVerbose("WhepClient", "Signaling: $state [session=$sessionId]")
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        if (!isCurrent()) return
        WhipHelper.logVerbose("WhepClient", "ICE State: $state [session=$sessionId]")
        when (state) {
            PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                // The flag is set before startWhenReady runs, so that call sees ICE as up. If no
                // track has arrived yet, onAddTrack makes the same call later.
                sessionActive.set(true)
                WhepPlayJob.startWhenReady(holderRef, sessionActive, holderReady, client, sessionId)
            }
            PeerConnection.IceConnectionState.FAILED -> {
                // The session is marked down before the reconnect is scheduled. DISCONNECTED and
                // other states change nothing.
                sessionActive.set(false)
                client.scheduleReconnect("ice failed", false)
            }
            else -> Unit
        }
    }

    override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
        if (!isCurrent()) return
        WhipHelper.logVerbose("WhepClient", "PC State: $state [session=$sessionId]")
        // Only FAILED acts here, the same way as an ICE failure but with its own reason text.
        if (state == PeerConnection.PeerConnectionState.FAILED) {
            sessionActive.set(false)
            client.scheduleReconnect("peer connection failed", false)
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit

    override fun onIceCandidate(candidate: IceCandidate?) = Unit

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit

    override fun onAddStream(stream: MediaStream?) = Unit

    override fun onRemoveStream(stream: MediaStream?) = Unit

    override fun onDataChannel(channel: DataChannel?) = Unit

    override fun onRenegotiationNeeded() = Unit

    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        if (!isCurrent()) return
        // A null receiver or track, or a track of another kind, leaves through the else branch
        // without setting holderReady.
        when (val track = receiver?.track()) {
            is VideoTrack -> {
                WhipHelper.logVerbose("WhepClient", "Remote video track received [session=$sessionId]")
                client.videoTrack = track
                // The track is kept and enabled to match the client's video switch, but it is
                // attached to the render target only while video is on. The first-frame listener
                // is armed either way.
                track.setEnabled(client.videoEnabled)
                if (client.videoEnabled) client.attachVideoTrack(track, request)
                client.armFirstFrameListener()
            }
            is AudioTrack -> {
                WhipHelper.logVerbose("WhepClient", "Remote audio track received [session=$sessionId]")
                client.remoteAudioTrack = track
                // Audio follows the client's switch too. Volume and the playout callback are set
                // up regardless, and the stats monitor starts only with audio on.
                track.setEnabled(client.audioEnabled)
                client.applyRemoteVolume(track)
                client.registerAudioCallback(sessionId, track)
                if (client.audioEnabled) client.startAudioStatsMonitor()
            }
            else -> return
        }
        // Each audio or video track sets the flag and calls startWhenReady again, so two tracks
        // mean two calls.
        holderReady.set(true)
        WhepPlayJob.startWhenReady(holderRef, sessionActive, holderReady, client, sessionId)
    }
}

/*
 * Wraps one remote peer's WebRTC connection. The constructor builds a unified-plan PeerConnection
 * from the owner's ICE servers, hands it to ensureVideoSender and starts a stats poller that
 * reports to the owner. As the PeerConnection.Observer, the session sends local ICE candidates
 * over the owner's signaling, reports candidate errors, captures remote video and audio tracks,
 * and maps connection-state changes onto the owner's state and reconnect handling. The candidate
 * and connection-state callbacks do nothing once closed is set or owner.peers maps peerId to
 * another session. close() releases the audio session, the video sinks, the holder and the timer.
 */
package app.rtc4

import java.util.LinkedHashMap
import app.rtc3.PeerConnectionHolder
import app.rtc3.RtcStatsCallback
import app.rtc3.WhipHelper
import app.audio2.UserSession
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack
import kotlinx.coroutines.Job
import app.rtc3.WhepClient
import rtc.stats.RtcStatsListener
import rtc.stats.RtcStatsSnapshot

/**
 * Per-peer WebRTC session wrapper.
 *
 * Owns sink attachments, audio subscription, timers, and close() lifecycle cleanup.
 */
class PeerConnectionSession(
    @JvmField
    val owner: RtcCallCore,
    @JvmField
    val peerId: String,
) : PeerConnection.Observer {
    /**
     * Owns the PeerConnection built in init. Connection access goes through tryWithConnection,
     * whose false result addRemoteIceCandidate treats as a closed holder.
     */
    @JvmField
    val holder: PeerConnectionHolder
    var videoTrack: VideoTrack? = null
    var audioTrack: AudioTrack? = null
    /**
     * Guarded by this session's monitor together with closed and audioTrackId. Whoever swaps it
     * out closes the old session after leaving the lock.
     */
    internal var audioSink: UserSession? = null
    var audioTrackId: String? = null
    /**
     * Read without the lock by the stats poller's stop predicate and the observer callbacks, so it
     * is volatile. close() writes it under the monitor.
     */
    @Volatile
    var closed: Boolean = false
    var videoSender: RtpSender? = null
    var connectionState: PeerConnection.PeerConnectionState? = null
    /**
     * Renaming the JVM setter avoids a clash between the property setter and the
     * setVideoEnabled(Boolean) method below, which share a signature.
     */
    @set:JvmName("assignVideoEnabled")
    var videoEnabled: Boolean = true
    var timer: RtcStatsCallback? = null

    /**
     * Keyed by render target id. setVideoEnabled adds and removes entries, and close() disables
     * and clears all of them.
     */
    val sinks = LinkedHashMap<String, PeerVideoSink>()

    init {
        val rtc = PeerConnection.RTCConfiguration(owner.mergedIceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.BALANCED
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
        }
        // A missing factory and a null createPeerConnection result both end in this exception, so
        // holder is never left unassigned.
        val pc = owner.peerConnectionFactory?.createPeerConnection(rtc, this)
            ?: throw IllegalStateException("Unable to create PeerConnection")
        holder = WhipHelper.newPeerConnectionHolder(pc)
        // The block runs only if the holder is still open.
        holder.tryWithConnection { connection -> owner.ensureVideoSender(connection, this) }
        // Created with the owner's scope and 1000L. Each tick reads stats through the holder, the
        // closed lambda lets polling stop after close(), and each snapshot goes to
        // owner.onStatsReport tagged with peerId.
        timer = RtcStatsCallback(
            owner.scope,
            1000L,
        ).apply {
            start(
                { WhepClient.readStats(holder) },
                { closed },
                object : RtcStatsListener {
                    override fun onStats(rtcStatsSnapshot: RtcStatsSnapshot) = owner.onStatsReport(peerId, rtcStatsSnapshot)
                },
            )
        }
    }

    fun close() {
        val oldAudioSink: UserSession?
        synchronized(this) {
            closed = true
            oldAudioSink = audioSink
            audioSink = null
        }

        // Closed outside the lock, so the session's own shutdown never runs while this monitor is
        // held.
        oldAudioSink?.close()

        // Each sink is disabled under its lock before it is detached, the same order
        // setVideoEnabled uses. A failing removeSink is swallowed so the rest of the teardown
        // still runs.
        sinks.values.forEach { sink ->
            synchronized(sink.lock) {
                sink.enabled = false
            }
            runCatching { videoTrack?.removeSink(sink) }
        }
        sinks.clear()
        audioTrack?.setEnabled(false)

        // Count the release as pending until the holder reports it done
        val pendingReleases = owner.pendingHolders
        pendingReleases.incrementAndGet()
        // A false result means this holder was already released, so the increment is undone. With
        // pendingHolders at 2, a repeated close() raises it to 3 and drops it straight back to 2.
        if (!holder.close(CallStepAction(owner, 0))) {
            pendingReleases.decrementAndGet()
            WhipHelper.logVerbose(
                "RtcCallCore",
                "releaseHolderTracked: duplicate release ignored (epoch=" + holder.epoch + ")"
            )
        }
        videoTrack = null
        audioTrack = null
        // Cancels the poller's pending coroutine directly instead of leaving it to the closed
        // predicate.
        timer?.let {
            (it.pending as? Job)?.cancel()
            it.pending = null
        }
        timer = null
    }

    /**
     * Puts the core's local video track on this peer's video sender while sending, and takes it
     * off otherwise; a peer without a sender is left alone.
     */
    fun applyVideoSending(core: RtcCallCore, sending: Boolean) {
        val sender = videoSender ?: return
        sender.setTrack(if (sending) core.videoTrack else null, false)
        if (sending) core.applySenderPolicy(sender, "video_sending")
    }

    fun setVideoEnabled(enabled: Boolean) {
        // Stored even when no render target exists for peerId, in which case nothing else changes.
        videoEnabled = enabled
        val target = owner.renderTargets[peerId] ?: return

        if (enabled) {
            target.show()
            owner.prepareRenderTarget(target, false)

            // getOrPut reuses the sink already stored for this target id, and addSink is then
            // called with that same sink.
            val sink = sinks.getOrPut(target.targetId) {
                PeerVideoSink(owner, target.videoSink, peerId)
            }
            // Without a remote video track yet, the sink is only recorded in sinks.
            videoTrack?.addSink(sink)
        } else {
            target.hide()
            val sink = sinks.remove(target.targetId)
            if (sink != null) {
                synchronized(sink.lock) {
                    sink.enabled = false
                }
                videoTrack?.removeSink(sink)
            }
        }
    }

    /**
     * Adds a remote candidate on the connection; a candidate for a closed holder is dropped and
     * only logged.
     */
    fun addRemoteIceCandidate(fromUserId: String, candidate: IceCandidate) {
        // The holder yields an untyped connection, hence the cast.
        if (!holder.tryWithConnection { connection -> (connection as PeerConnection).addIceCandidate(candidate) }) {
            WhipHelper.logVerbose("RtcCallCore", "addIceCandidate dropped: pc holder closed for peer=$fromUserId")
        }
    }

    override fun onSignalingChange(state: PeerConnection.SignalingState?) {}

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}

    override fun onIceConnectionReceivingChange(receiving: Boolean) {}

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}

    override fun onIceCandidate(candidate: IceCandidate) {
        // Candidates from a closed, superseded or not-yet-joined session are dropped rather than
        // signaled.
        if (closed || !owner.joined.get() || owner.peers[peerId] !== this) return
        val payload = JSONObject()
            .put("candidate", candidate.sdp)
            .put("sdpMid", candidate.sdpMid)
            .put("sdpMLineIndex", candidate.sdpMLineIndex)
        val signaling = owner.signaling
        // Without a signaling channel the candidate is silently discarded.
        if (signaling != null) {
            signaling.send(signaling.buildMessage("ICE", peerId, payload))
        }
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

    override fun onIceCandidateError(event: IceCandidateErrorEvent) {
        // Only transportDetailCode and nativeErrorName vary. An errorCode of 438 gives
        // "TURN_STALE_NONCE", and any unmapped code such as 500 gives "ICE_CANDIDATE_ERROR", while
        // errorCode itself is always "ICE_CANDIDATE_ERROR".
        val code = when (event.errorCode) {
            401 -> "TURN_UNAUTHORIZED"
            438 -> "TURN_STALE_NONCE"
            701 -> "ICE_SERVER_UNREACHABLE"
            else -> "ICE_CANDIDATE_ERROR"
        }
        owner.emitError(InteractiveFailureContext(
            errorCode = "ICE_CANDIDATE_ERROR",
            phase = "ICE_GATHERING",
            recoverable = true,
            failureScope = "PEER_CONNECTION",
            endsSession = false,
            classificationSource = "LIBWEBRTC_CALLBACK",
            transportDetailCode = code,
            nativeErrorDomain = "STUN_TURN",
            nativeErrorName = code,
            nativeCode = event.errorCode,
            peerUserId = peerId,
        ))
    }

    override fun onAddStream(stream: MediaStream?) {}

    override fun onRemoveStream(stream: MediaStream?) {}

    override fun onDataChannel(channel: DataChannel?) {}

    override fun onRenegotiationNeeded() {}

    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}

    override fun onTrack(transceiver: RtpTransceiver?) {
        // Called for every track, so a peer sending audio and video triggers it twice.
        owner.notifyUserJoined(peerId)
        val track = transceiver?.receiver?.track()
        if (track is VideoTrack) {
            videoTrack = track
            // videoTrack is set on the callback thread, but the owner handles the new track on the
            // main handler.
            owner.mainHandler.post {
                owner.onRemoteVideoTrack(this, track)
            }
        }
        if (track is AudioTrack) {
            val trackId = track.id()
            synchronized(this) {
                if (closed) return
                // A new session is opened only for a new track id or when none exists, so a
                // repeated onTrack for the same id keeps the current one. The supplier returns the
                // track only until close() sets closed, then null.
                if (audioTrackId != trackId || audioSink == null) {
                    audioTrackId = trackId
                    audioSink = owner.audioOwner.registry.stateStore.openSession(
                        peerId
                    ) {
                        if (!closed) track else null
                    }
                }
            }
            audioTrack = track
            // Remote audio starts muted unless the owner currently allows this peer's audio.
            track.setEnabled(owner.isRemoteAudioAllowed(peerId))
            return
        }
    }

    override fun onRemoveTrack(receiver: RtpReceiver?) {
        // Only the audio track id is tracked. Removing a video track, or an id that does not
        // match, returns at the check below and changes nothing.
        val trackId = receiver?.track()?.id() ?: return
        val localSink: UserSession?
        synchronized(this) {
            if (audioTrackId != trackId) return
            audioTrackId = null
            localSink = audioSink
            audioSink = null
        }
        localSink?.close()
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
        // Skip callbacks from closed or superseded sessions
        if (closed || !owner.joined.get() || owner.peers[peerId] !== this) return
        WhipHelper.logVerbose("RtcCallCore", "PeerConnectionState $peerId -> $newState")
        // Repeated reports of the same state are ignored, so events fire once per transition.
        if (newState == connectionState) return
        connectionState = newState
        when (newState) {
            PeerConnection.PeerConnectionState.NEW,
            PeerConnection.PeerConnectionState.CONNECTING -> owner.setConnectionState(Sentinel.FIRST)

            PeerConnection.PeerConnectionState.CONNECTED -> {
                // CONNECTED reports the participant count, posts a CONNECTED event and cancels any
                // pending reconnect.
                owner.setConnectionState(ConnectedState(owner.participantCount()))
                owner.postRemoteStreamEvent(
                    peerId, RemoteStreamEvent.CONNECTED, 0, "ice connected"
                )
                owner.cancelReconnect()
                owner.setConnectionState(ConnectedState(owner.participantCount()))
            }

            PeerConnection.PeerConnectionState.DISCONNECTED -> {
                owner.setConnectionState(Sentinel.SECOND)
                owner.postRemoteStreamEvent(
                    peerId, RemoteStreamEvent.RECONNECTING, 1, "ice disconnected"
                )
            }

            PeerConnection.PeerConnectionState.FAILED -> {
                owner.setConnectionState(Sentinel.SECOND)
                owner.postRemoteStreamEvent(
                    peerId, RemoteStreamEvent.RECONNECTING, 1, "ice failed"
                )
                // Schedule an ICE restart unless one is already pending for this peer
                if (!owner.isGroup() && owner.joined.get() && owner.peers.containsKey(peerId) &&
                    (owner.reconnectTask == null || owner.reconnectReason != peerId)
                ) {
                    owner.cancelReconnect()
                    // The current generation and a deadline of now plus joinTimeoutMs go into the
                    // task, and the attempt counter restarts at 0.
                    val epoch = owner.reconnectGeneration.get()
                    val deadline = System.currentTimeMillis() + owner.joinTimeoutMs
                    owner.reconnectReason = peerId
                    owner.reconnectAttempt = 0
                    val restart = IceRestartTask2(owner, epoch, peerId, deadline)
                    owner.reconnectTask = restart
                    owner.mainHandler.post(restart)
                }
            }

            PeerConnection.PeerConnectionState.CLOSED -> {
                owner.setConnectionState(IdleState.INSTANCE)
            }

            // A null state only updates connectionState.
            null -> Unit
        }
    }
}

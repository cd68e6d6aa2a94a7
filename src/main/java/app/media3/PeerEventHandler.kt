package app.media3

import android.content.ContentResolver
import android.os.SystemClock
import anim.keyframe.CountdownState
import app.rtc3.AudioPlayerState
import app.rtc3.BufferingReason
import app.rtc3.RtcEventDispatcher
import app.rtc3.ScreenState
import app.rtc3.VideoPlayerState
import app.rtc4.CallMode
import app.rtc4.RtcSession
import app.rtc4.VideoOffReason
import org.json.JSONObject
import qoe.CallStatsTracker

/**
 * Helper for peer event handling.
 *
 * Centralizes peer event behaviors for modes.
 */
class PeerEventHandler {

    var generation: Long = 0L
    val session: Any
    val pendingState: Any
    var queueInside: Any? = null

    /**
     * Only session and pendingState are set here, and generation stays 0.
     */
    constructor(contentResolver: ContentResolver, query: ContentQuery) {
        this.session = contentResolver
        this.pendingState = query
    }

    constructor(generation: Long, session: String, pendingState: JSONObject, queueInside: JSONObject) {
        this.generation = generation
        this.session = session
        this.pendingState = pendingState
        this.queueInside = queueInside
    }

    constructor(session: RtcSession, generation: Long, pendingState: CountdownState, queueInside: CountdownState) {
        this.session = session
        this.generation = generation
        this.pendingState = pendingState
        this.queueInside = queueInside
    }

    // ---- Peer join/leave/state ----

    fun onPeerJoin(peerId: String) {
        // This cast fails with ClassCastException unless the handler was built with the RtcSession
        // constructor.
        val session = this.session as RtcSession
        // Events from an older generation are ignored, so a stale handler cannot touch the current
        // session.
        if (!session.mediaIdGenerator.isCurrent(generation)) return
        session.remoteUserIds[peerId] = peerId
        // putIfAbsent keeps the first join time if the same peer joins again.
        session.joinTimes.putIfAbsent(peerId, SystemClock.elapsedRealtime())
        // This reattaches a track parked by onPeerLeave; remove ensures it is reattached only
        // once.
        session.remoteUserTracks.remove(peerId)?.let { track ->
            session.remoteVideoViews[peerId] = track
            session.mediaBackend?.setRemoteTarget(peerId, track)
        }
        // Video stays allowed unless the peer is in videoBlockedPeers, and this is re-applied on
        // every join.
        session.mediaBackend?.setVideoAllowed(peerId, peerId !in session.videoBlockedPeers)
        // Audio permission follows the session's subscribeAll/excludedPeers
        session.mediaBackend?.let { backend ->
            val autoSubscribe = session.subscribeAll && peerId !in session.excludedPeers
            if (backend.isGroupCall()) {
                // Update the blocked set, then refresh the peer's player
                if (autoSubscribe) {
                    backend.audioBlockedPeers.remove(peerId)
                } else {
                    backend.audioBlockedPeers.add(peerId)
                }
                val rs = backend.groupSession?.peers?.get(peerId)
                if (rs != null) {
                    rs.player?.setAudioEnabled(rs.owner.room.shouldAutoSubscribe(rs.config.streamId))
                    rs.refreshPlayer()
                }
            } else {
                if (autoSubscribe) {
                    backend.audioBlockedPeers.remove(peerId)
                } else {
                    backend.audioBlockedPeers.add(peerId)
                }
                val pp = backend.peers[peerId]
                if (pp != null) {
                    // audioBlockedPeers has already been updated above by the time this query
                    // runs.
                    val enabled = backend.shouldAutoSubscribe(peerId)
                    pp.audioTrack?.setEnabled(enabled)
                }
            }
        }
        // QoE multi-peer
        synchronized(session.qoeTracker.lock) {
            // add returns false for a repeated join, so the start time and the REMOTE_USER_JOIN
            // event are recorded once per peer.
            if (session.qoeTracker.groupPeers.add(peerId)) {
                session.qoeTracker.recordPeerStart(peerId)
                session.qoeTracker.emitEvent("REMOTE_USER_JOIN",
                    CallStatsTracker.toStatsMap("peerUserId" to peerId))
            }
        }
        session.listener?.let { adapter ->
            RtcEventDispatcher.postWithGeneration(adapter.delegate as RtcEventDispatcher) { onPeerUserJoin(peerId) }
        }
    }

    fun onPeerLeave(code: Int, peerId: String) {
        val session = this.session as RtcSession
        if (!session.mediaIdGenerator.isCurrent(generation)) return
        // The mapping is dropped here; if the id was never mapped, the raw id is used.
        val resolvedPeer = session.remoteUserIds.remove(peerId) ?: peerId
        // These state changes must run before speakingUsers and stoppedUsers are cleared below, or
        // they would be skipped.
        if (session.speakingUsers[resolvedPeer] != null)
            session.setRemoteVideoState(resolvedPeer, VideoPlayerState.STOPPED, BufferingReason.REMOTE_OFFLINE)
        if (session.stoppedUsers[resolvedPeer] != null)
            session.setRemoteAudioState(resolvedPeer, AudioPlayerState.STOPPED, BufferingReason.REMOTE_OFFLINE)
        session.remoteVideoViews[resolvedPeer]?.let { track ->
            session.mediaBackend?.detachPeerRenderer(peerId, track)
            // The track is parked here so that a later onPeerJoin for the same id can reattach it.
            session.remoteUserTracks[resolvedPeer] = track
        }
        synchronized(session.qoeTracker.lock) {
            session.qoeTracker.groupPeers.remove(resolvedPeer)
            session.qoeTracker.sendingPeers.remove(resolvedPeer)
            session.qoeTracker.subscribedPeers.remove(resolvedPeer)
            session.qoeTracker.peerSubscriptions.remove(resolvedPeer)
            // Both removals always run; recovery starts once no reconnect is pending
            if (session.qoeTracker.pendingReconnects.remove(CallStatsTracker.peerKey("REMOTE_SUBSCRIBE", resolvedPeer)) or
                session.qoeTracker.pendingReconnects.remove(CallStatsTracker.peerKey("PEER_CONNECTION", resolvedPeer)) &&
                session.qoeTracker.pendingReconnects.isEmpty() &&
                session.qoeTracker.connectionState.value == "RECONNECTING"
            ) {
                // Peer-scoped reconnect keys are removed above, so a leaving peer cannot hold the
                // tracker in RECONNECTING.
                session.qoeTracker.connectionState.value = "RECOVERING"
            }
            session.qoeTracker.updateMediaExpectation()
            // Cleanup per-peer maps
            session.qoeTracker.audioFramePeers.remove(resolvedPeer)
            session.qoeTracker.videoFramePeers.remove(resolvedPeer)
            session.qoeTracker.peerStartTimes.remove(resolvedPeer)
            session.qoeTracker.peerSnapshots.remove(resolvedPeer)
            session.qoeTracker.videoSamples.remove(CallStatsTracker.remoteKey(resolvedPeer))
            session.qoeTracker.audioSamples.remove(CallStatsTracker.remoteKey(resolvedPeer))
            session.qoeTracker.transportSamples.remove(CallStatsTracker.remoteKey(resolvedPeer))
            session.qoeTracker.emitEvent("REMOTE_USER_LEAVE",
                CallStatsTracker.toStatsMap("peerUserId" to resolvedPeer, "code" to code))
        }
        session.listener?.let { adapter ->
            val dispatcher = adapter.delegate as RtcEventDispatcher
            dispatcher.remoteSinks[resolvedPeer]
            RtcEventDispatcher.postWithGeneration(dispatcher) { onRemotePeerLeave(code, resolvedPeer) }
        }
        // Clear per-peer state maps; a one-to-one call drops all quality stats
        session.qualityStats.remove(resolvedPeer)
        // In a one-to-one call, the leaving peer was the only remote, so all quality stats are
        // dropped.
        if (session.callMode == CallMode.ONE_TO_ONE) {
            session.qualityStats.clear()
        }
        session.clearQualityState(resolvedPeer)
        session.joinTimes.remove(resolvedPeer)
        session.audioStates.remove(resolvedPeer)
        session.videoStates.remove(resolvedPeer)
        session.speakingUsers.remove(resolvedPeer)
        session.remoteAudioStates.remove(resolvedPeer)
        session.stoppedUsers.remove(resolvedPeer)
        session.remoteVideoStates.remove(resolvedPeer)
        session.firstFrameTimes.remove(resolvedPeer)
        session.frozenPeers.remove(resolvedPeer)
        session.videoSizes.remove(resolvedPeer)
        session.renderPending.remove(resolvedPeer)
        session.decodeStats.remove(resolvedPeer)
        session.lastFrameTimes.remove(resolvedPeer)
        session.networkQualities.remove(resolvedPeer)
    }

    fun setRemoteAudio(peerId: String, subscribed: Boolean) {
        val session = this.session as RtcSession
        if (!session.mediaIdGenerator.isCurrent(generation)) return
        // The mapping is only read here, not removed; it is cleared only in onPeerLeave.
        val resolvedPeer = session.remoteUserIds[peerId] ?: peerId
        synchronized(session.qoeTracker.lock) {
            // changed is false when the peer is already in the requested state, so repeated calls
            // do not reset the peer's stats or re-emit the event.
            val changed = if (subscribed) session.qoeTracker.sendingPeers.add(resolvedPeer) else session.qoeTracker.sendingPeers.remove(resolvedPeer)
            if (changed) {
                session.qoeTracker.recordPeerStart(resolvedPeer)
                session.qoeTracker.removePeer(resolvedPeer)
                session.qoeTracker.updateMediaExpectation()
                if (subscribed) session.qoeTracker.emitEvent("REMOTE_AUDIO_SUBSCRIBED",
                    CallStatsTracker.toStatsMap("peerUserId" to resolvedPeer))
            }
        }
        session.listener?.let { RtcEventDispatcher.postWithGeneration(it.delegate as RtcEventDispatcher) { onPeerUserState() } }
        session.setRemoteAudioState(resolvedPeer,
            if (subscribed) AudioPlayerState.LOADING else AudioPlayerState.STOPPED,
            if (subscribed) BufferingReason.REMOTE_STARTED
            else BufferingReason.REMOTE_STOPPED)
    }


    fun setRemoteVideo(peerId: String, subscribed: Boolean, offReason: VideoOffReason) {
        val session = this.session as RtcSession
        if (!session.mediaIdGenerator.isCurrent(generation)) return
        val resolvedPeer = session.remoteUserIds[peerId] ?: peerId
        // put returns the previous value, which is null on a peer's first call, so that call
        // always counts as a change.
        val old = session.remoteVideoStates.put(resolvedPeer, subscribed)
        // An unsubscribed peer has no render pending, so its counter drops to 0.
        if (!subscribed) session.renderPending[resolvedPeer] = 0
        if (old != subscribed) {
            // Track peer video subscribe state
            synchronized(session.qoeTracker.lock) {
                session.qoeTracker.setPeerSubscribed(resolvedPeer, subscribed)
            }
            session.listener?.let { RtcEventDispatcher.postWithGeneration(it.delegate as RtcEventDispatcher) { onPeerUserState() } }
        }
        // The player state is set even when the subscription did not change, so a repeated call
        // can still change the reason.
        session.setRemoteVideoState(resolvedPeer,
            if (subscribed) VideoPlayerState.LOADING else VideoPlayerState.STOPPED,
            if (subscribed) BufferingReason.REMOTE_STARTED
            else when (offReason) {
                VideoOffReason.USER -> BufferingReason.REMOTE_STOPPED
                VideoOffReason.BACKGROUND -> BufferingReason.REMOTE_IN_BACKGROUND
                VideoOffReason.UNAVAILABLE -> BufferingReason.REMOTE_UNAVAILABLE
            })
    }

    // ---- Other events ----

    fun flushSession() {
        val session = this.session as RtcSession
        if (!session.mediaIdGenerator.isCurrent(generation)) return
        session.markDisconnected()
    }

    fun setActive(active: Boolean) {
        val session = this.session as RtcSession
        if (!session.mediaIdGenerator.isCurrent(generation)) return
        session.screenSharing = active
        session.setLocalScreenState(if (active) ScreenState.STARTED else ScreenState.STOPPED)
    }

    fun reportCaptureState(message: String) {
        val session = this.session as RtcSession
        if (!session.mediaIdGenerator.isCurrent(generation)) return
        // Any message other than the two known capture states is reported as client_error.
        val error = when (message) {
            "capture_circuit_open" -> "capture_circuit_open"
            "capture_recovery_pending" -> "capture_recovery_pending"
            else -> "client_error"
        }
        val isCritical = error == "client_error"
        // Known capture states get a fixed message; anything else keeps the caller's text
        val shownMessage = if (error == "capture_circuit_open") {
            "视频采集资源正在安全回收，SDK 将在完成后自动恢复"
        } else if (error == "capture_recovery_pending") {
            "旧视频采集资源仍在安全回收，请稍后重试"
        } else {
            message
        }
        // The report is posted to the main handler rather than called inline from the caller's
        // thread.
        session.mainHandler.post { session.reportCritical(error, shownMessage) }
    }

}

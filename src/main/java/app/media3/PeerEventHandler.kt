/*
 * Turns peer and call-core callbacks into updates on an RtcSession: its per-peer maps, its media
 * backend, its QoE tracker and its listener. Every event method first checks that the session
 * still treats this handler's generation as active, and otherwise drops the event, so callbacks
 * from a replaced handler change nothing. Peer ids are resolved through session.streamUsers, which
 * onPeerJoin fills and onPeerLeave empties. Tracker changes run under the tracker's lock, and
 * listener callbacks are posted with postWithGeneration after that lock is released. The same
 * class also serves a screenshot-watcher role through alias properties over its untyped fields.
 */
package app.media3

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.SystemClock
import sync.OnceFlag
import rtc.RemoteAudioState
import rtc.RemoteStateReason
import rtc.ScreenShareState
import rtc.RemoteVideoState
import app.rtc3.CallErrorCode
import app.rtc3.CallState
import app.rtc3.WhipHelper
import app.call.ui.ActionTask
import app.rtc4.CallMode
import app.rtc4.ConnectedState
import app.rtc4.ConnectionState
import app.rtc4.Failed
import app.rtc4.IdleState
import app.rtc4.InteractiveFailureContext
import app.rtc4.RemoteStreamEvent
import app.rtc4.Sentinel
import app.rtc4.VideoOffReason
import app.rtc4.VideoSource2
import app.state.CallPhase
import app.state.ErrorPhase
import app.state.IdlePhase
import app.state.JoiningPhase
import base.NullSafeEquals
import java.util.Locale
import org.json.JSONObject
import render.RtcTarget
import qoe.CallStatsTracker
import rtc.LocalVideoReason
import rtc.LocalVideoState
import rtc.stats.RtcStatsSnapshot
import session.RtcSession

/**
 * Helper for peer event handling.
 *
 * Centralizes peer event behaviors for modes.
 */
class PeerEventHandler {

    /**
     * The session generation this handler serves; each event method checks it against
     * session.generations before acting. In the watcher role it is reused as the last report time
     * through lastTime.
     */
    var generation: Long = 0L
    /**
     * session, pendingState and queueInside are untyped, and what they hold depends on which
     * constructor ran. The event methods cast session to RtcSession, so they throw
     * ClassCastException on an instance built by either of the other constructors.
     */
    @JvmField
    val session: Any
    val pendingState: Any
    var queueInside: Any? = null

    /**
     * Watcher constructor: the resolver goes into session and the query into pendingState, while
     * queueInside stays null and generation stays 0.
     */
    constructor(contentResolver: ContentResolver, query: ContentQuery) {
        this.session = contentResolver
        this.pendingState = query
    }

    // The screenshot-watcher role reads its fields under these names: the resolver is session,
    // the callback pendingState, the registered observer queueInside and the last report time
    // generation.
    val resolver: ContentResolver get() = session as ContentResolver
    @Suppress("UNCHECKED_CAST")
    val callback: () -> Any get() = pendingState as () -> Any
    /**
     * Backed by queueInside, so it reads null until an observer is stored.
     */
    var observer: ContentObserver?
        get() = queueInside as ContentObserver?
        set(value) { queueInside = value }
    var lastTime: Long
        get() = generation
        set(value) { generation = value }

    /**
     * Fills all four fields from a session string and two JSON objects, with no RtcSession behind
     * them.
     */
    constructor(generation: Long, session: String, pendingState: JSONObject, queueInside: JSONObject) {
        this.generation = generation
        this.session = session
        this.pendingState = pendingState
        this.queueInside = queueInside
    }

    /**
     * The constructor the event methods rely on, since they all cast session to RtcSession.
     */
    constructor(session: RtcSession, generation: Long, pendingState: OnceFlag, queueInside: OnceFlag) {
        this.session = session
        this.generation = generation
        this.pendingState = pendingState
        this.queueInside = queueInside
    }

    // ---- Peer join/leave/state ----

    fun onPeerJoin(peerId: String) {
        val session = this.session as RtcSession
        // Stale-generation guard; the same check opens every event method below.
        if (!session.generations.isActive(generation)) return
        // The peer maps to itself here. onPeerLeave and setRemoteAudio/setRemoteVideo resolve ids
        // through this map and fall back to the raw id when it has no entry.
        session.streamUsers[peerId] = peerId
        // putIfAbsent keeps a time already recorded, for example by onUserJoined, so first-frame
        // delays stay measured from the earliest join.
        session.joinTimes.putIfAbsent(peerId, SystemClock.elapsedRealtime())
        (session.remoteViews.remove(peerId) as RtcTarget?)?.let { track ->
            session.remoteRenderers[peerId] = track
            // A view parked in remoteViews before the join is moved into remoteRenderers and
            // attached. onPeerLeave moves it back, so the view survives a leave and rejoin.
            session.mediaBackend?.addRenderTarget(peerId, track)
        }
        // Presence in videoSubscriptions disallows the peer's remote video; absence allows it.
        session.mediaBackend?.setRemoteVideoAllowed(peerId, peerId !in session.videoSubscriptions)
        // Audio permission follows the session's subscribeAll/excludedPeers
        session.mediaBackend?.let { backend ->
            val autoSubscribe = session.autoSubscribeAudio && peerId !in session.audioSubscriptions
            // Both branches update audioBlockedPeers the same way. Example: with
            // autoSubscribeAudio true and the peer not in audioSubscriptions, the peer is
            // unblocked; otherwise it is added to the blocked set. Group mode then re-applies the
            // room's allowance to the peer's player, while one-to-one mode enables the audio track
            // from backend.isRemoteAudioAllowed.
            if (backend.isGroup()) {
                // Update the blocked set, then refresh the peer's player
                if (autoSubscribe) {
                    backend.audioBlockedPeers.remove(peerId)
                } else {
                    backend.audioBlockedPeers.add(peerId)
                }
                val rs = backend.groupSession?.peers?.get(peerId)
                // If the peer has no player yet, only the blocked set changes here.
                if (rs != null) {
                    rs.player?.setAudioEnabled(rs.room.room.isRemoteAudioAllowed(rs.config.userId))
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
                    val enabled = backend.isRemoteAudioAllowed(peerId)
                    pp.audioTrack?.setEnabled(enabled)
                }
            }
        }
        // QoE multi-peer
        synchronized(session.qoeTracker.lock) {
            // add returns false on a duplicate join, so the start time and REMOTE_USER_JOIN are
            // recorded once per peer until onPeerLeave removes it.
            if (session.qoeTracker.groupPeers.add(peerId)) {
                session.qoeTracker.recordPeerStart(peerId)
                session.qoeTracker.emitEvent("REMOTE_USER_JOIN",
                    CallStatsTracker.toStatsMap("peerUserId" to peerId))
            }
        }
        // The listener is notified after the QoE lock is released.
        session.listener?.let { adapter ->
            app.rtc3.RtcSession.postWithGeneration(adapter.delegate as app.rtc3.RtcSession) { it.onPeerUserJoin(peerId) }
        }
    }

    fun onPeerLeave(code: Int, peerId: String) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // remove returns the mapped id; a peer that never went through onPeerJoin falls back to
        // its raw id.
        val resolvedPeer = session.streamUsers.remove(peerId) ?: peerId
        // A STOPPED/REMOTE_OFFLINE transition is sent only for peers that have a recorded state.
        // It runs before the state maps are cleared at the end of this method.
        if (session.remoteVideoStates[resolvedPeer] != null)
            session.setRemoteVideoState(resolvedPeer, RemoteVideoState.STOPPED, RemoteStateReason.REMOTE_OFFLINE)
        if (session.remoteAudioStates[resolvedPeer] != null)
            session.setRemoteAudioState(resolvedPeer, RemoteAudioState.STOPPED, RemoteStateReason.REMOTE_OFFLINE)
        // The renderer is detached from the backend but kept in remoteViews for a later rejoin.
        session.remoteRenderers[resolvedPeer]?.let { track ->
            session.mediaBackend?.removeRenderTarget(peerId, track)
            session.remoteViews[resolvedPeer] = track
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
                // Example: pendingReconnects holds only this peer's REMOTE_SUBSCRIBE and
                // PEER_CONNECTION keys and the state is RECONNECTING. Both are removed, the set is
                // empty, and the state becomes RECOVERING. If another peer's key remains, the
                // state stays RECONNECTING.
                session.qoeTracker.connectionState.value = "RECOVERING"
            }
            // Recomputed after the peer has left the sending and subscribed sets.
            session.qoeTracker.updateMediaExpectation()
            // Cleanup per-peer maps
            session.qoeTracker.audioFramePeers.remove(resolvedPeer)
            session.qoeTracker.videoFramePeers.remove(resolvedPeer)
            session.qoeTracker.peerStartTimes.remove(resolvedPeer)
            session.qoeTracker.peerSnapshots.remove(resolvedPeer)
            session.qoeTracker.videoSamples.remove(CallStatsTracker.remoteKey(resolvedPeer))
            session.qoeTracker.audioSamples.remove(CallStatsTracker.remoteKey(resolvedPeer))
            session.qoeTracker.transportSamples.remove(CallStatsTracker.remoteKey(resolvedPeer))
            // The event carries the resolved id and the leave code.
            session.qoeTracker.emitEvent("REMOTE_USER_LEAVE",
                CallStatsTracker.toStatsMap("peerUserId" to resolvedPeer, "code" to code))
        }
        // Posted outside the QoE lock, like the join notification.
        session.listener?.let { adapter ->
            val dispatcher = adapter.delegate as app.rtc3.RtcSession
            dispatcher.remoteSinks[resolvedPeer]
            app.rtc3.RtcSession.postWithGeneration(dispatcher) { it.onRemotePeerLeave(code, resolvedPeer) }
        }
        // Clear per-peer state maps; a one-to-one call drops all quality stats
        session.renderRateStates.remove(resolvedPeer)
        // With only one remote, its leave makes every render-rate entry obsolete.
        if (session.callType == CallMode.ONE_TO_ONE) {
            session.renderRateStates.clear()
        }
        // Per-peer session state is cleared only after the offline transitions and the listener
        // post above.
        session.clearQualityState(resolvedPeer)
        session.joinTimes.remove(resolvedPeer)
        session.firstVideoFrameUsers.remove(resolvedPeer)
        session.firstAudioFrameUsers.remove(resolvedPeer)
        session.remoteVideoStates.remove(resolvedPeer)
        session.remoteVideoReasons.remove(resolvedPeer)
        session.remoteAudioStates.remove(resolvedPeer)
        session.remoteUserFlags.remove(resolvedPeer)
        session.offlineUsers.remove(resolvedPeer)
        session.remoteAudioLevels.remove(resolvedPeer)
        session.remoteVideoStats.remove(resolvedPeer)
        session.videoStallCounts.remove(resolvedPeer)
        session.audioStallCounts.remove(resolvedPeer)
        session.videoResolutions.remove(resolvedPeer)
        session.remoteNetworkQuality.remove(resolvedPeer)
    }

    /**
     * Sets whether the peer's audio is subscribed and updates the QoE tracker and the remote audio
     * state to match.
     */
    fun setRemoteAudio(peerId: String, subscribed: Boolean) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        val resolvedPeer = session.streamUsers[peerId] ?: peerId
        synchronized(session.qoeTracker.lock) {
            // add/remove report whether membership changed. Example: subscribing twice changes
            // nothing the second time, so no tracker update or REMOTE_AUDIO_SUBSCRIBED event
            // happens.
            val changed = if (subscribed) session.qoeTracker.sendingPeers.add(resolvedPeer) else session.qoeTracker.sendingPeers.remove(resolvedPeer)
            if (changed) {
                session.qoeTracker.recordPeerStart(resolvedPeer)
                session.qoeTracker.removePeer(resolvedPeer)
                session.qoeTracker.updateMediaExpectation()
                if (subscribed) session.qoeTracker.emitEvent("REMOTE_AUDIO_SUBSCRIBED",
                    CallStatsTracker.toStatsMap("peerUserId" to resolvedPeer))
            }
        }
        // The listener post and the state update below run on every call, whether or not
        // membership changed.
        session.listener?.let { app.rtc3.RtcSession.postWithGeneration(it.delegate as app.rtc3.RtcSession) { listener -> listener.onPeerUserState() } }
        // Subscribing gives LOADING/REMOTE_STARTED; unsubscribing gives STOPPED/REMOTE_STOPPED.
        session.setRemoteAudioState(resolvedPeer,
            if (subscribed) RemoteAudioState.LOADING else RemoteAudioState.STOPPED,
            if (subscribed) RemoteStateReason.REMOTE_STARTED
            else RemoteStateReason.REMOTE_STOPPED)
    }


    fun setRemoteVideo(peerId: String, subscribed: Boolean, offReason: VideoOffReason) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        val resolvedPeer = session.streamUsers[peerId] ?: peerId
        // put returns the previous flag, which is null on the first report. The first call
        // therefore always counts as a change: null differs from both true and false.
        val old = session.remoteUserFlags.put(resolvedPeer, subscribed)
        // The stall counter restarts at zero whenever video is switched off.
        if (!subscribed) session.videoStallCounts[resolvedPeer] = 0
        // The tracker and the listener hear only about real changes, but the video state below is
        // set on every call.
        if (old != subscribed) {
            // Track peer video subscribe state
            synchronized(session.qoeTracker.lock) {
                session.qoeTracker.setPeerSubscribed(resolvedPeer, subscribed)
            }
            session.listener?.let { app.rtc3.RtcSession.postWithGeneration(it.delegate as app.rtc3.RtcSession) { listener -> listener.onPeerUserState() } }
        }
        session.setRemoteVideoState(resolvedPeer,
            if (subscribed) RemoteVideoState.LOADING else RemoteVideoState.STOPPED,
            if (subscribed) RemoteStateReason.REMOTE_STARTED
            else when (offReason) {
                // When subscribed is false, the off reason picks the stop reason; the when covers
                // every VideoOffReason.
                VideoOffReason.USER -> RemoteStateReason.REMOTE_STOPPED
                VideoOffReason.BACKGROUND -> RemoteStateReason.REMOTE_IN_BACKGROUND
                VideoOffReason.UNAVAILABLE -> RemoteStateReason.REMOTE_UNAVAILABLE
            })
    }

    // ---- Other events ----

    fun flushSession() {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // Only ends the session, after the generation check.
        session.onSessionEnded()
    }

    fun setActive(active: Boolean) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        session.screenSharing = active
        // Both the flag and the published screen state follow the argument.
        session.setLocalScreenState(if (active) ScreenShareState.STARTED else ScreenShareState.STOPPED)
    }

    fun reportCaptureState(message: String) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // The two known capture codes pass through, and any other message is reported as
        // client_error.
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
            // Messages for unknown states keep the caller's text.
            message
        }
        // reportError runs later on mainHandler's thread, not inside this call; the error name
        // fills both the code and the error arguments.
        session.mainHandler.post { session.reportError(error, shownMessage, error) }
    }

    // ---- RtcCallCore events (session branch) ----

    fun onError(message: String, error: InteractiveFailureContext) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // The session's error names are lower case, e.g. TOKEN_EXPIRED is reported as token_expired.
        val code = error.errorCode.lowercase(Locale.US)
        session.reportError(code, message, code)
    }

    fun onRtcError(error: InteractiveFailureContext) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // RTC errors reach only the QoE tracker, not reportError.
        session.qoeTracker.reportError(error.errorCode)
    }

    fun onWarning(message: String) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // Warnings are only logged.
        WhipHelper.logWarn("RtcSession", message)
    }

    fun onConnectionStateChanged(state: NullSafeEquals) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // Checked in order; any state that matches none of the listed cases maps to CONNECTING.
        session.setConnectionState(
            when {
                state is ConnectedState -> ConnectionState.CONNECTED
                state === IdleState.INSTANCE -> ConnectionState.DISCONNECTED
                // The core shows a signaling reconnect as Sentinel.SECOND.
                state === Sentinel.SECOND -> ConnectionState.RECONNECTING
                state is Failed -> ConnectionState.FAILED
                else -> ConnectionState.CONNECTING
            }
        )
        // Join success is rechecked after the CONNECTED state is recorded.
        if (state is ConnectedState) session.maybeReportJoinSuccess()
    }

    /** The signaling server accepted the join (JOIN_OK); one of the join-success conditions. */
    fun onSignalingJoined() {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // The flag is set before the check so that the check can see it.
        session.signalingReady = true
        session.maybeReportJoinSuccess()
    }

    /** The core built its local media graph; one of the join-success conditions. */
    fun onMediaReady() {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        session.mediaReady = true
        // Sets the media flag, then rechecks join success.
        session.maybeReportJoinSuccess()
    }

    fun onPhaseChanged(phase: CallPhase) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        when (phase) {
            // The core goes idle once it has left; stop() leaves the end report to this callback.
            IdlePhase -> session.onSessionEnded()
            // Entering the joining phase publishes CONNECTING.
            JoiningPhase -> session.setConnectionState(ConnectionState.CONNECTING)
            // The error itself reaches the session through onError.
            ErrorPhase -> Unit
        }
    }

    fun onLocalVideoStateChanged(state: CallState, reason: CallErrorCode) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // Maps each core state and reason to the matching local video enum value, case by case.
        session.setLocalVideoState(
            when (state) {
                CallState.STOPPED -> LocalVideoState.STOPPED
                CallState.CAPTURING -> LocalVideoState.CAPTURING
                CallState.FAILED -> LocalVideoState.FAILED
            },
            when (reason) {
                CallErrorCode.OK -> LocalVideoReason.OK
                CallErrorCode.NO_PERMISSION -> LocalVideoReason.NO_PERMISSION
                CallErrorCode.DEVICE_BUSY -> LocalVideoReason.DEVICE_BUSY
                CallErrorCode.CAPTURE_FAILURE -> LocalVideoReason.CAPTURE_FAILURE
                CallErrorCode.IN_BACKGROUND -> LocalVideoReason.IN_BACKGROUND
                CallErrorCode.MULTIPLE_FOREGROUND_APPS -> LocalVideoReason.MULTIPLE_FOREGROUND_APPS
            }
        )
    }

    fun onLocalVideoSourceChanged(source: VideoSource2) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // The session recomputes from its own state; the source argument is not passed on.
        session.onVideoSourceStateChanged()
    }

    fun onLocalMediaStateChanged() {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        session.syncQoeMediaState()
    }

    // The local video state itself arrives through onLocalVideoStateChanged first.
    fun onCaptureStateChanged(state: CallState, reason: CallErrorCode) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // Triggers the same session recompute as the source-change handler.
        session.onVideoSourceStateChanged()
    }

    fun onCaptureStateUpdated(running: Boolean) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // The running flag is not passed on; the session recomputes.
        session.onVideoSourceStateChanged()
    }

    // The session recomputes its screen-share state from the video source controller.
    fun onScreenShareStopped(cameraRestored: Boolean) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        session.onVideoSourceStateChanged()
    }

    fun onMediaAllowanceChanged(notice: String?) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // Returns early when there is no backend or no allowance.
        val allowance = session.mediaBackend?.mediaAllowance ?: return
        // Locking the allowance reads both flags as one consistent pair.
        synchronized(allowance) {
            session.audioAllowed = allowance.audioAllowed
            session.videoAllowed = allowance.videoAllowed
        }
        // A null notice only skips the log line.
        if (notice != null) WhipHelper.logInfo("RtcSession", notice)
        // QoE media state is synced after both flags are copied.
        session.syncQoeMediaState()
    }

    fun onVideoConfigApplied() {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        session.syncQoeMediaState()
    }

    // Outside group mode the primary peer's report is the call's one report, under the session's
    // default key; in group mode every user's report goes through onPeerStats.
    fun onLocalStats(report: RtcStatsSnapshot) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // The call's own report feeds the QoE sample window (ActionTask kind 7).
        ActionTask(7, session.qoeTracker, report).invoke()
        if (session.callType == CallMode.GROUP) return
        session.onStatsReport(report, null)
        // A null peer means the session's default key.
        session.updateNetworkQuality(report, null, null)
    }

    fun onPeerStats(peerId: String, report: RtcStatsSnapshot) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // Peer reports are ignored outside group mode, where onLocalStats carries the call's
        // report instead.
        if (session.callType != CallMode.GROUP) return
        session.onStatsReport(report, peerId)
        session.updateNetworkQuality(report, peerId, null)
    }

    // The join time is the base of the first-frame delays the session reports.
    fun onUserJoined(userId: String, elapsedRealtime: Long) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // This overwrites the join time, unlike putIfAbsent in onPeerJoin. A later onPeerJoin for
        // the same user keeps this value.
        session.joinTimes[userId] = elapsedRealtime
        session.joinedPeers.add(userId)
        // A rejoining user is no longer counted as offline.
        session.offlineUsers.remove(userId)
    }

    fun onUserPublished(userId: String) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // Only logs the publish.
        WhipHelper.logInfo("RtcSession", "User published: $userId")
    }

    fun onRemoteStreamEvent(userId: String, event: RemoteStreamEvent, code: Int, message: String) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // Only logs the event with its code and message.
        WhipHelper.logInfo("RtcSession", "Remote stream $userId: $event ($code, $message)")
    }

    fun onRemoteVideoSizeChanged(peerId: String, width: Int, height: Int) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // The session takes width and height first and the peer id last.
        session.onRemoteVideoSizeChanged(width, height, peerId)
    }

    fun onRemoteScreenShareChanged(userId: String, screenActive: Boolean) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // Only logs the remote screen-share change.
        WhipHelper.logInfo("RtcSession", "Remote screen share $userId: $screenActive")
    }

    fun onVideoEnabled(userId: String) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // Only logs the video enable.
        WhipHelper.logInfo("RtcSession", "Remote video enabled: $userId")
    }

    fun onVideoDisabled(userId: String) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // Only logs the video disable.
        WhipHelper.logInfo("RtcSession", "Remote video disabled: $userId")
    }

    // The core has already reported the error and leaves on its own; the session only ends.
    fun onForceLeave(reason: String, reasonCode: Int, ruleId: String?) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        WhipHelper.logInfo("RtcSession", "Force leave: $reason ($reasonCode, $ruleId)")
        // Logs the reason, then ends the session.
        session.onSessionEnded()
    }

    fun onTokenExpiredBySignal(expiresAt: Long) {
        val session = this.session as RtcSession
        if (!session.generations.isActive(generation)) return
        // Reported synchronously, with token_expired as both the code and the error name.
        session.reportError("token_expired", "Token expired (expiresAt=$expiresAt)", "token_expired")
    }

}

/*
 * Turns incoming signaling events into changes on the shared RtcCallCore: admin media permissions,
 * peer join and leave, SDP offers and answers, ICE candidates, forced leave, errors and token
 * expiry. Group calls hand roster changes to the group session and skip the SDP and ICE paths,
 * while one-to-one calls keep a PeerConnectionSession per remote user in call.peers. Listener
 * callbacks are posted to call.mainHandler, and WebRTC work goes to call.executor, so these
 * handlers never block on either. Session-ending paths first flip call.joined from true to false,
 * so teardown runs at most once however many ending events arrive.
 */
package app.rtc4

import app.rtc3.FatalErrorClassifier
import app.rtc3.WhipHelper
import app.stream.optNullableString
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import render.SqlCallHandler.Companion.parseVideoOffReason
import java.util.Locale

/**
 * Keeps no state of its own; every read and write goes through the RtcCallCore passed in.
 */
class SignalingMessageHandler(
    @JvmField
    val call: RtcCallCore
) : SignalingListener {

    override fun onAdminControl(data: JSONObject) {
        // The command id and revision are optional; a missing revision skips the staleness check
        // entirely and leaves lastAdminRevision unchanged.
        val commandId = optNullableString("commandId", data)
        val revision = optNullableString("revision", data)
        if (revision != null) {
            val lastRevision = call.lastAdminRevision
            // The check only runs when both the new and the stored revision are non-blank and both
            // parse; otherwise the command is applied as new.
            if (!revision.isBlank() && lastRevision != null && !lastRevision.isBlank()) {
                // parseRange yields a pair compared first by its first part, then by its second:
                // with last (3,5), incoming (3,4) or (2,9) is stale and (3,6) or (4,0) is applied.
                val current = RtcCallCore.parseRange(revision)
                if (current != null) {
                    val last = RtcCallCore.parseRange(lastRevision)
                    // A revision that is not newer than the last applied one is only acknowledged
                    if (last != null && current.first <= last.first &&
                        (current.first != last.first || current.second <= last.second)
                    ) {
                        // Stale commands are still acknowledged as applied, reporting the
                        // permissions already in force, so the sender sees a reply for each
                        // command id.
                        call.signaling?.sendAdminAck(
                            commandId = commandId,
                            status = "applied",
                            audioAllowed = call.mediaAllowance.audioAllowed,
                            videoAllowed = call.mediaAllowance.videoAllowed
                        )
                        WhipHelper.logVerbose(
                            "RtcCallCore",
                            "ack stale/duplicate ADMIN_CONTROL revision=$revision last=${call.lastAdminRevision}"
                        )
                        return
                    }
                }
            }
        }
        // has() keeps an absent key as null rather than false, so a command that names only one
        // medium passes no value for the other.
        val audioAllowed = if (data.has("publishAudioAllowed")) data.optBoolean("publishAudioAllowed") else null
        val videoAllowed = if (data.has("publishVideoAllowed")) data.optBoolean("publishVideoAllowed") else null
        call.applyMediaAllowance(audioAllowed, videoAllowed, optNullableString("source", data), commandId, true)
        // The revision is stored after applying, even one that could not be parsed, and becomes
        // the baseline for the next comparison.
        if (revision != null) {
            call.lastAdminRevision = revision
        }
    }

    override fun onJoin(fromUserId: String, data: JSONObject) {
        // Our own JOIN echoed back is ignored.
        if (fromUserId == call.config.userId) return
        WhipHelper.logVerbose("RtcCallCore", "JOIN from=$fromUserId")

        // In group mode the sender is upserted into the group session, then our current audio and
        // video state is re-sent so the newcomer learns it.
        if (call.isGroup()) {
            val userInfo = call.parseRemoteUser(fromUserId, data)
            if (userInfo != null) {
                call.groupSession().upsertPeer(userInfo.info, userInfo.mediaState, true)
            }
            call.videoPublishState().let { state -> call.sendMediaState(audio = call.audioIntent(), video = state.enabled, source = call.videoSourceType, offReason = state.reason) }
            return
        }

        if (call.config.callType == CallType.GROUP) return
        val shouldInitiate = if (!call.isGroup()) {
            val callType = call.config.callType
            val userId = call.config.userId
            when (callType) {
                // Both P2P roles use the same rule, so exactly one side of a pair initiates: with
                // userId "a" and fromUserId "b", "a" < "b" is true and this side sends the offer.
                CallType.P2P_CALLER -> userId < fromUserId
                CallType.P2P_CALLEE -> userId < fromUserId
                CallType.GROUP -> false
            }
        } else {
            false
        }

        // The peer is created before user info is parsed, so the session exists before any remote
        // state is cached for it.
        call.getOrCreatePeer(fromUserId)
        call.notifyUserJoined(fromUserId)
        val userInfo = call.parseRemoteUser(fromUserId, data)
        if (userInfo != null) {
            val mediaState = userInfo.mediaState
            // Audio is only pushed when it is off; enabled audio is left to the listener's
            // default.
            if (!mediaState.audioEnabled) {
                call.mainHandler.post { call.listener.setRemoteAudio(fromUserId, false) }
            }
            call.remoteVideoActive[fromUserId] = mediaState.videoEnabled
            // An enabled video always carries the USER reason; the remote off-reason is kept only
            // when video is off. A null result from cacheUserState means nothing is forwarded to
            // setRemoteVideo.
            val cached = call.cacheUserState(
                fromUserId,
                RemoteVideoSignalState(
                    mediaState.videoEnabled,
                    if (mediaState.videoEnabled) VideoOffReason.USER else mediaState.videoOffReason
                ),
                initialJoin = false
            )
            cached?.let { state ->
                call.mainHandler.post { call.listener.setRemoteVideo(fromUserId, state.enabled, state.offReason) }
            }
            call.updateRemoteSource(fromUserId, mediaState.videoSource, mediaState.videoEnabled)
        }

        if (shouldInitiate) {
            val peer = call.getOrCreatePeer(fromUserId)
            // The offer is built on the executor, reusing the session created above.
            call.executor.execute(OfferAnswerTask(0, peer, call))
        }

        // Every P2P join, initiating or not, ends by announcing our media state to the room.
        call.videoPublishState().let { state -> call.sendMediaState(audio = call.audioIntent(), video = state.enabled, source = call.videoSourceType, offReason = state.reason) }
    }

    override fun onMediaState(fromUserId: String, data: JSONObject) {
        // Each field is optional; a missing key gives null and leaves that part of the remote
        // state untouched.
        val audioEnabled = if (data.has("audio")) data.optBoolean("audio") else null
        val videoEnabled = if (data.has("video")) data.optBoolean("video") else null
        val videoSourceStr = optNullableString("videoSource", data)
        // Only "camera" and "screen", case-insensitively, are recognised; anything else, including
        // null, gives no source.
        val videoSource = when {
            videoSourceStr.equals("camera", ignoreCase = true) -> VideoSource.CAMERA
            videoSourceStr.equals("screen", ignoreCase = true) -> VideoSource.SCREEN
            else -> null
        }
        // Cached state is computed on the calling thread, and only the resulting callbacks run on
        // the main thread.
        val sinkState = if (videoEnabled != null) {
            call.cacheUserState(
                fromUserId,
                RemoteVideoSignalState(
                    videoEnabled,
                    if (videoEnabled) VideoOffReason.USER else parseVideoOffReason(data.opt("videoOffReason"))
                ),
                initialJoin = true
            )
        } else {
            null
        }
        // Audio, video-enabled and sink updates run in that order inside one posted block, so the
        // listener sees them together.
        call.mainHandler.post {
            if (audioEnabled != null) {
                if (audioEnabled) {
                    call.listener.setRemoteAudio(fromUserId, true)
                } else {
                    call.listener.setRemoteAudio(fromUserId, false)
                }
            }
            if (videoEnabled != null) {
                if (videoEnabled) {
                    call.listener.onVideoEnabled(fromUserId)
                } else {
                    call.listener.onVideoDisabled(fromUserId)
                }
            }
            sinkState?.let { state ->
                call.listener.setRemoteVideo(fromUserId, state.enabled, state.offReason)
            }
        }
        // The remote source is updated only when the message carried a known source or a video
        // flag.
        if (videoSource != null || videoEnabled != null) {
            call.updateRemoteSource(fromUserId, videoSource, videoEnabled)
        }
    }

    override fun onLeave(fromUserId: String, data: JSONObject) {
        if (fromUserId == call.config.userId) return
        WhipHelper.logVerbose("RtcCallCore", "LEAVE from=$fromUserId")
        if (call.isGroup()) {
            // In group mode the payload's userId, if present, names who left, falling back to the
            // sender.
            val userId = data.optString("userId", fromUserId)
            val reason = optNullableString("reason", data)
            val reasonCode = call.leaveReasonCode(reason)
            call.groupSession().removePeer(userId, reasonCode)
            return
        }
        val reason = optNullableString("reason", data)
        val reasonCode = call.leaveReasonCode(reason)
        // removed is captured under p2pLock and closed after the lock is released.
        var removed: PeerConnectionSession?
        synchronized(call.p2pLock) {
            // A reconnect tied to the departing user is cancelled in the same locked step that
            // drops the peer, so a reconnect cannot pick up the removed session.
            if (call.reconnectReason == fromUserId) {
                call.cancelReconnect()
            }
            removed = call.peers.remove(fromUserId)
        }
        removed?.close()
        // All other per-user caches are cleared; the two guarded maps are locked on themselves.
        call.announcedUsers.remove(fromUserId)
        synchronized(call.remoteSourceStates) {
            call.remoteSourceStates.remove(fromUserId)
        }
        synchronized(call.remoteStreamCache) {
            call.remoteStreamCache.remove(fromUserId)
        }
        call.publishedUsers.remove(fromUserId)
        call.requestedUsers.remove(fromUserId)
        call.videoSizes.remove(fromUserId)

        call.mainHandler.post {
            call.listener.onPeerLeave(reasonCode, fromUserId)
        }

        // If the leaving user fed the primary stats, another remaining peer is picked, or null
        // when none remain.
        if (call.primaryStatsPeerId == fromUserId) {
            call.primaryStatsPeerId = call.peers.keys.firstOrNull()
        }
    }

    override fun onForceLeave(data: JSONObject) {
        val reason = data.optString("reason", "KICKED")
        val rawReasonCode = data.opt("reasonCode")
        // The reason code comes from a numeric field, then a numeric string such as "7", then the
        // reason text: CHANNEL_DISMISSED gives 4, DUPLICATE_LOGIN gives 6, anything else 3.
        val reasonCode = (rawReasonCode as? Number)?.toInt()
            ?: (rawReasonCode as? String)?.trim()?.toIntOrNull()
            ?: when {
                reason.equals("CHANNEL_DISMISSED", ignoreCase = true) -> 4
                reason.equals("DUPLICATE_LOGIN", ignoreCase = true) -> 6
                else -> 3
            }
        val ruleId = optNullableString("ruleId", data)
        // The leaving ack is sent before the joined check, so it also goes out when the call has
        // already left.
        call.signaling?.sendAdminAck(
            commandId = ruleId,
            status = "leaving",
            audioAllowed = call.mediaAllowance.audioAllowed,
            videoAllowed = call.mediaAllowance.videoAllowed
        )
        // Only the first forced leave while joined tears the call down; later ones stop here.
        if (!call.joined.compareAndSet(true, false)) return
        // Matching uses contains on the upper-cased reason, so "token_expired_by_admin" maps to
        // TOKEN_EXPIRED; unmatched text becomes KICKED.
        val normalizedReason = reason.trim().uppercase(Locale.US)
        val errorCode = when {
            normalizedReason.contains("CHANNEL_DISMISSED") -> "CHANNEL_DISMISSED"
            normalizedReason.contains("DUPLICATE_LOGIN") -> "DUPLICATE_LOGIN"
            normalizedReason.contains("TOKEN_EXPIRED") -> "TOKEN_EXPIRED"
            else -> "KICKED"
        }
        val info = call.withTokenExpiry(
            InteractiveFailureContext(
                errorCode = errorCode,
                phase = "SERVER_CONTROL",
                recoverable = false,
                failureScope = if (errorCode == "TOKEN_EXPIRED") "TOKEN" else "SIGNALING",
                endsSession = true,
                classificationSource = "SIGNALING_FORCE_LEAVE",
                transportDetailCode = errorCode,
                nativeErrorDomain = "SIGNALING",
                nativeErrorName = errorCode,
            )
        )
        call.emitError(info)
        // The listener gets the raw reason, not the normalised error code.
        call.mainHandler.post {
            call.listener.onForceLeave(reason, reasonCode, ruleId)
        }
        // leaving is set before leaveChannel starts, and the connection is set to idle after it is
        // started; onReleased runs through the leaveChannel callback.
        call.leaving = true
        call.leaveChannel { call.callbacks.onReleased() }
        call.setConnectionState(IdleState.INSTANCE)
    }

    override fun onOffer(fromUserId: String, data: JSONObject) {
        if (call.isGroup() || fromUserId == call.config.userId) return
        call.notifyUserJoined(fromUserId)
        val current = call.peers[fromUserId]
        val holder = current?.holder
        // signalingState is read only while the holder is acquired and not disposed; otherwise it
        // stays null and the existing peer is reused.
        val signalingState = if (holder != null && holder.acquire()) {
            try {
                if (holder.disposed) null else holder.connection.signalingState()
            } finally {
                holder.release()
            }
        } else {
            null
        }
        // When this side already has a local offer outstanding, the old session is closed and
        // replaced, so the incoming offer is applied on a fresh connection.
        val peer = if (current != null && signalingState == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            current.close()
            call.peers.remove(fromUserId)
            call.getOrCreatePeer(fromUserId)
        } else {
            current ?: call.getOrCreatePeer(fromUserId)
        }

        // A message without sdp is dropped; sdpType defaults to "offer" and is lower-cased before
        // conversion.
        optNullableString("sdp", data)?.let { sdp ->
            val type = SessionDescription.Type.fromCanonicalForm(
                data.optString("sdpType", "offer").lowercase()
            )
            val desc = SessionDescription(type, sdp)
            call.executor.execute(SetRemoteDescriptionTask(peer, fromUserId, desc, call, 1))
        }
    }

    override fun onAnswer(fromUserId: String, data: JSONObject) {
        if (call.isGroup()) return
        // Answers for unknown peers are ignored.
        val peer = call.peers[fromUserId] ?: return
        val holder = peer.holder
        var signalingState: PeerConnection.SignalingState? = null
        if (holder.acquire()) {
            try {
                if (!holder.disposed) {
                    signalingState = holder.connection.signalingState()
                }
            } finally {
                holder.release()
            }
        }
        // Only a STABLE state drops the answer; an unreadable state still lets it through.
        if (signalingState == PeerConnection.SignalingState.STABLE) {
            WhipHelper.logInfo("RtcCallCore", "Ignore duplicate ANSWER in STABLE state from=$fromUserId")
            return
        }
        optNullableString("sdp", data)?.let { sdp ->
            val type = SessionDescription.Type.fromCanonicalForm(
                data.optString("sdpType", "answer").lowercase()
            )
            val desc = SessionDescription(type, sdp)
            call.executor.execute(SetRemoteDescriptionTask(peer, fromUserId, desc, call, 0))
        }
    }

    override fun onIceCandidate(fromUserId: String, data: JSONObject) {
        if (call.isGroup()) return
        val peer = call.peers[fromUserId] ?: return
        // Candidates for unknown peers are dropped; a missing sdpMid defaults to "video" and the
        // index to 0.
        optNullableString("candidate", data)?.let { sdp ->
            val cand = IceCandidate(
                data.optString("sdpMid", "video"),
                data.optInt("sdpMLineIndex", 0),
                sdp
            )
            call.executor.execute { peer.addRemoteIceCandidate(fromUserId, cand) }
        }
    }

    override fun onError(code: String, message: String) {
        // Once join has completed, an error counts as a runtime error and ends the session only if
        // the raw code is fatal; before that every error ends it.
        val needsMediaRestart = call.joinCompleted.isCompleted
        // A blank code becomes "unknown", which maps to SIGNALING_FAILED.
        val raw = code.trim().lowercase(Locale.US).ifBlank { "unknown" }
        val errorCode = when (raw) {
            "invalid_call" -> "CALL_INVALID"
            "caller_conflict" -> "CALLER_CONFLICT"
            "call_type_mismatch" -> "CALL_TYPE_MISMATCH"
            "call_full" -> "CALL_FULL"
            "join_forbidden" -> "JOIN_FORBIDDEN"
            "token_user_mismatch", "token_context_missing", "token_channel_mismatch", "token_missing_user" -> "TOKEN_INVALID"
            "token_expired" -> "TOKEN_EXPIRED"
            "invalid_token" -> "TOKEN_INVALID"
            "auth_required", "unauthorized", "auth_failed", "identity_mismatch", "sender_mismatch", "vhost_mismatch" -> "AUTH_FAILED"
            "role_invalid" -> "ROLE_INVALID"
            "not_found" -> "CALL_NOT_FOUND"
            "stream_token_unavailable" -> "MEDIA_TOKEN_UNAVAILABLE"
            "cdn_node_unavailable" -> "MEDIA_NODE_UNAVAILABLE"
            "token_invalid" -> "TOKEN_INVALID"
            "signaling_store_unavailable" -> "SIGNALING_UNAVAILABLE"
            else -> "SIGNALING_FAILED"
        }
        val fatal = FatalErrorClassifier.isFatalCode(raw)
        val info = call.withTokenExpiry(
            InteractiveFailureContext(
                errorCode = errorCode,
                phase = if (needsMediaRestart) "SIGNALING_RUNTIME" else "JOIN",
                recoverable = !fatal,
                failureScope = if (errorCode.startsWith("TOKEN") || errorCode == "AUTH_FAILED") "TOKEN" else "SIGNALING",
                endsSession = !needsMediaRestart || fatal,
                rootErrorCode = raw.uppercase(Locale.US).takeIf { it != errorCode },
                classificationSource = "SIGNALING_ERROR_CODE",
                transportDetailCode = raw.uppercase(Locale.US),
                nativeErrorDomain = "SIGNALING",
                nativeErrorName = raw.uppercase(Locale.US),
            )
        )
        if (info.endsSession) {
            // Only the first session-ending error while joined is emitted and torn down; later
            // ones are dropped without being emitted.
            if (!call.joined.compareAndSet(true, false)) return
            call.emitError(info)
            call.cancelReconnect()
            val groupSession = call.groupSession
            if (groupSession != null) {
                val reason = "fatal: $code"
                WhipHelper.logInfo("RtcCallCore", "Terminate group session: $reason")
                // The group session is only marked stopped here; the channel leave that follows
                // does the release.
                groupSession.stopped.set(true)
            }
            call.leaveChannel { call.callbacks.onReleased() }
            // The failure state carries the original code and message, not the mapped error code.
            call.setConnectionState(Failed("$code: $message"))
        } else {
            call.emitError(info)
            // Non-ending errors are emitted and also posted as a user warning, keeping the session
            // alive.
            call.postWarning("信令错误 [$code]: $message")
        }
    }

    override fun onError(message: String, throwable: Throwable?) {
        // A message starting with "Reconnect timeout" is a final, non-recoverable failure reported
        // through reportError; no connection state is set here.
        if (message.startsWith("Reconnect timeout")) {
            val signaling = call.signaling
            // attempt uses pendingCallType when set, otherwise reconnectAttempts.
            val attempt = if (signaling != null) signaling.pendingCallType ?: signaling.reconnectAttempts else null
            val remainingMs = call.signaling?.getRemainingMillis()
            call.reportError(
                message,
                InteractiveFailureContext(
                    errorCode = "RECONNECT_FAILED",
                    phase = "SIGNALING_RECONNECT",
                    recoverable = false,
                    failureScope = "SIGNALING",
                    endsSession = true,
                    rootErrorCode = "SIGNALING_TIMEOUT",
                    classificationSource = "SDK_RECONNECT_POLICY",
                    transportDetailCode = "RECONNECT_TIMEOUT",
                    nativeErrorDomain = throwable?.let { "JAVA" },
                    nativeErrorName = throwable?.javaClass?.simpleName,
                    reconnectAttempt = attempt,
                    windowRemainingMs = remainingMs,
                )
            )
            WhipHelper.logWarnWithThrowable("RtcCallCore", message, throwable)
            return
        }
        val signaling = call.signaling
        val attempt = if (signaling != null) signaling.pendingCallType ?: signaling.reconnectAttempts else null
        // Any other socket error is emitted as recoverable and the connection is moved to
        // Sentinel.SECOND.
        call.emitError(
            InteractiveFailureContext(
                errorCode = "SIGNALING_DISCONNECTED",
                phase = "SIGNALING_RECONNECT",
                recoverable = true,
                failureScope = "SIGNALING",
                endsSession = false,
                classificationSource = if (throwable != null) "JAVA_EXCEPTION" else "SDK_STATE",
                transportDetailCode = "WEBSOCKET_FAILURE",
                nativeErrorDomain = throwable?.let { "JAVA" },
                nativeErrorName = throwable?.javaClass?.simpleName,
                reconnectAttempt = attempt,
                windowRemainingMs = call.signaling?.getRemainingMillis(),
            )
        )
        WhipHelper.logInfoWithThrowable("RtcCallCore", "Socket error, attempting reconnect: $message", throwable)
        call.setConnectionState(Sentinel.SECOND)
    }

    override fun onTokenExpired(expiresAt: Long) {
        call.tokenExpiresAt = expiresAt
        val tokenSecret = call.tokenSecret
        // A non-blank tokenSecret decides whether the expiry is recoverable through a refresh or
        // ends the session.
        val hasTokenProvider = !tokenSecret.isNullOrBlank()
        val info = InteractiveFailureContext(
            errorCode = "TOKEN_EXPIRED",
            phase = "SIGNALING_RUNTIME",
            recoverable = hasTokenProvider,
            failureScope = "TOKEN",
            endsSession = !hasTokenProvider,
            classificationSource = "SIGNALING_EVENT",
            transportDetailCode = "TOKEN_EXPIRED",
            nativeErrorDomain = "SIGNALING",
            nativeErrorName = "TOKEN_EXPIRED",
            tokenExpiryDeltaSec = (expiresAt - System.currentTimeMillis() / 1000L)
                .coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt(),
        )
        call.emitError(info)
        if (!hasTokenProvider) {
            WhipHelper.logInfo("RtcCallCore", "Token 已过期 (expiresAt=$expiresAt)，服务端将关闭当前会话，请获取新 Token 后重新加入")
        } else {
            // With a token provider a refresh is requested with 0L as the first argument; without
            // one only a log line is written.
            call.onTokenRefreshNeeded(0L, expiresAt)
        }
        // The listener hears about the expiry in both cases.
        call.mainHandler.post { call.listener.onTokenExpiredBySignal(expiresAt) }
    }
}

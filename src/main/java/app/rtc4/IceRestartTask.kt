/*
 * Runs one step of recovering a peer connection for a single session. Under the owner's p2pLock,
 * it drops out if the call is no longer joined or a newer reconnect round has replaced its token.
 * Up to maxReconnectAttempts it restarts ICE on the existing connection and queues an
 * offer/answer. Past that it closes the peer, replaces it and negotiates again. Failures are
 * logged, and a failed rebuild that is still the current attempt ends the session with a
 * non-recoverable error.
 */
package app.rtc4

import app.rtc3.WhipHelper.logInfo

class IceRestartTask(
    val owner: RtcCallCore,
    val sessionId: String,
    val generation: Int,
    val deadline: Long,
    val token: Long,
) : Runnable {
    override fun run() {
        try {
            synchronized(owner.p2pLock) {
                // Comparing against the shared reconnect generation discards tasks queued before a
                // newer round started, so a late task cannot disturb the current round.
                if (!owner.joined.get() || owner.reconnectGeneration.get() != token) return
                val peer = owner.peers[sessionId] ?: return
                // For example, with maxReconnectAttempts 3, generations 1 to 3 restart ICE in
                // place and generation 4 rebuilds the peer.
                if (generation <= owner.maxReconnectAttempts) {
                    val holder = peer.holder
                    // The holder is pinned while restartIce runs so it cannot be disposed in
                    // between. The offer/answer below is queued even when the pin fails or the
                    // holder is already disposed.
                    if (holder.acquire()) {
                        try {
                            if (!holder.disposed) {
                                holder.connection.restartIce()
                            }
                        } finally {
                            holder.release()
                        }
                    }
                    owner.executor.execute(OfferAnswerTask(0, peer, owner))
                } else {
                    owner.peers.remove(sessionId)?.close()
                    owner.getOrCreatePeer(sessionId)
                    owner.executor.execute(OfferAnswerTask(0, owner.getOrCreatePeer(sessionId), owner))
                }
            }
        } catch (e: Exception) {
            logInfo("RtcCallCore", "ICE restart/rebuild failed for $sessionId: ${e.message}")
            // A failure is only reported if this task is the rebuild for the attempt currently on
            // record for this session. Failed in-place restarts, and stale tasks, are only logged.
            if (generation > owner.maxReconnectAttempts && owner.reconnectReason == sessionId && owner.reconnectAttempt == generation) {
                owner.cancelReconnect()
                // windowRemainingMs is clamped at zero, so a deadline that passed 1500 ms ago
                // reports 0 rather than -1500.
                owner.reportError(
                    "ice_rebuild_failed",
                    InteractiveFailureContext(
                        errorCode = "ICE_FAILED",
                        phase = "ICE_RECONNECT",
                        recoverable = false,
                        failureScope = "PEER_CONNECTION",
                        endsSession = true,
                        rootErrorCode = "ICE_REBUILD_FAILED",
                        classificationSource = "JAVA_EXCEPTION",
                        transportDetailCode = "PEER_REBUILD_FAILED",
                        nativeErrorDomain = "JAVA",
                        nativeErrorName = e.javaClass.simpleName,
                        nativeCode = null,
                        reconnectAttempt = generation,
                        windowRemainingMs = (deadline - System.currentTimeMillis()).coerceAtLeast(0L),
                        peerUserId = sessionId,
                    ),
                    { FailureHandler(owner, sessionId, 2).invoke() },
                )
            }
        }
    }
}

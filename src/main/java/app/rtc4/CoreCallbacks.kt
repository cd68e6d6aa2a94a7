package app.rtc4

import app.rtc3.WhipHelper
import app.rtc3.runTokenRefresh
import app.state.ErrorPhase
import render.RtcTarget

/**
 * Work that RtcCallCore hands to its scope, executors, helper thread or the foreground service:
 * each member runs the core's own code for that job.
 */
class CoreCallbacks(
    @JvmField val core: RtcCallCore,
) {
    /**
     * Frame observers attached on the surface helper's thread; swapped and detached only there,
     * so a frame on that thread sees one whole set.
     */
    @Volatile var attachedFrameObservers: FrameObserverBinding? = null

    /**
     * Builds the local media graph, reattaches the local renderer on the main looper and starts
     * publishing (group) or capture (P2P). A failure returns the call to not joined with an error.
     */
    fun joinChannel(localTarget: RtcTarget?) {
        try {
            core.createMediaGraph()
            core.mainHandler.post { core.listener.onMediaReady() }
            core.mainHandler.post(CallMaintenanceTask(core, 6))
            core.ensureForegroundService()
            if (core.isGroup()) {
                core.groupSession()
            } else {
                core.applyCaptureState()
            }
        } catch (e: Exception) {
            WhipHelper.logWarnWithThrowable("RtcCallCore", "Join failed", e)
            core.joined.set(false)
            core.setPhase(ErrorPhase)
            core.emitError(
                InteractiveFailureContext(
                    errorCode = "JOIN_FAILED", phase = "JOIN", recoverable = false, failureScope = "MEDIA",
                    endsSession = true, classificationSource = "JAVA", nativeErrorDomain = "JAVA_EXCEPTION",
                    nativeErrorName = e.javaClass.simpleName,
                ),
            )
            core.postWarning("Join failed: ${e.message}")
        }
    }

    /** Checks the session token, then opens the signaling socket with it. */
    fun connectSignaling(signalingUrl: String) {
        core.validateToken(core.sessionToken, "JOIN", true) ?: return
        val client = SignalingClient(signalingUrl, core.sessionToken, core.tokenExpiresAt, SignalingMessageHandler(core))
        core.signaling = client
        client.connect()
    }

    /** Signs a new token with the secret and hands it to signaling (runTokenRefresh's RTC branch). */
    suspend fun refreshToken(secret: String, secondsLeft: Long) {
        runTokenRefresh(1, core, secret, secondsLeft)
    }

    /**
     * After leave has released everything: the old signaling client is closed and dropped and the one-shot
     * flags are cleared, so a later connect and token refresh can start again.
     */
    fun onReleased() {
        // P2P leave does not close signaling itself (group leave already has; closing twice is
        // harmless), so the socket and its ping/reconnect thread end here.
        core.signaling?.close()
        core.signaling = null
        core.signalingStarted.set(false)
        core.tokenRefreshStarted = false
        core.leaving = false
        core.leaveHandled = true
    }

    /** Group mode: the named participant's player is rebuilt or updated. */
    fun refreshPeer(peerId: String) {
        core.groupSession?.peers?.get(peerId)?.refreshPlayer()
    }

    /** P2P mode: every peer applies the current remote video allowance. */
    fun refreshP2pPeers() {
        for (peer in core.peers.values) {
            if (core.isCurrentPeer(peer)) {
                peer.setVideoEnabled(core.isRemoteVideoAllowed(peer.peerId))
            }
        }
    }

    /** Each peer applies the current sending flag through its connection holder. */
    fun refreshExternalVideo() {
        CallMaintenanceTask(core, 2).run()
    }

    /** Runs on the helper's thread: the current set is replaced by the new one (null detaches). */
    fun swapFrameObservers(current: FrameObserverBinding?, binding: FrameObserverBinding?) {
        if (attachedFrameObservers == current || attachedFrameObservers == null) {
            attachedFrameObservers = binding
        }
    }

    /** Runs on the helper's thread: the binding is detached if it is still the attached one. */
    fun detachFrameObservers(binding: FrameObserverBinding) {
        if (attachedFrameObservers == binding) {
            attachedFrameObservers = null
        }
    }

    /** The service could not start: the handle is dropped so a later call can try again. */
    fun onForegroundServiceFailed(reason: Any?) {
        synchronized(core.foregroundLock) {
            core.foregroundHandle = null
        }
        WhipHelper.logWarn("RtcCallCore", "Foreground service failed: $reason")
        core.postWarning("Foreground service failed: $reason")
    }

    /** The service stopped on its own: the handle is dropped so a later call can restart it. */
    fun onForegroundServiceStopped() {
        synchronized(core.foregroundLock) {
            core.foregroundHandle = null
        }
    }
}

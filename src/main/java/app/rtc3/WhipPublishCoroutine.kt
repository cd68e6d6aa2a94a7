package app.rtc3

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

private const val TAG = "WhipClient"

/**
 * Any exception thrown here, including from route lookup, ends in routeEmpty, which reports the
 * failure, cleans up and clears publishing.
 */
internal suspend fun WhipPublishCoroutine(
    client: WhipClient,
    session: Ref.LongRef,
    sessionId: Long,
) {
    try {
        client.emitStateForSession(session.element, sessionId, ConnectionState.Idle, null, mapOf("protocol" to "whip"))

        // A blank whipHost is ignored, so the route comes from whipMediaRoute. A host header that
        // is empty after trimming becomes null.
        val direct = client.whipHost?.takeIf { it.isNotBlank() }
        val route = if (direct != null) {
            MediaConfig(
                direct,
                client.hostHeader?.trim()?.takeIf { it.isNotEmpty() },
            )
        } else {
            client.whipMediaRoute()
        }
        publishRoute(client, session, sessionId, route)
    } catch (e: Exception) {
        routeEmpty(client, session, sessionId, e)
    }
}

private suspend fun publishRoute(
    client: WhipClient,
    session: Ref.LongRef,
    sessionId: Long,
    route: MediaConfig,
) {
    // An empty url is reported with a null error, unlike the other failure paths.
    if (route.url.isEmpty()) {
        Logger.warn(TAG, "WHIP target url is empty")
        withContext(Dispatchers.Main) { reportPublishFailure(client, session, sessionId, null) }
        client.cleanupResources()
        client.publishing = false
        return
    }

    client.emitStateForSession(session.element, sessionId, ConnectionState.Connecting, "创建WebRTC会话", mapOf("protocol" to "whip", "url" to route.url))
    client.publishTarget = route
    Logger.debug(TAG, "WHIP target route: url=${route.url}, publicUrl=${route.publicUrl}, hostHeader=${route.hostHeader ?: ""}")
    client.emitStateForSession(session.element, sessionId, ConnectionState.Connecting, "创建WebRTC会话", mapOf("protocol" to "whip", "url" to route.publicUrl))

    Logger.verbose(TAG) { "Starting WHIP publish to: ${route.publicUrl}, cfg=${IceSdpUtils.describeStreamSettings(client.config)}" }

    // Each failure path below reports on Main first, then cleans up, then clears publishing.
    try {
        Prewarm.hasPluginWorkspace(client.appContext)
        Logger.debug(TAG, "WebRTC initialized (via WebRtcInitializer)")
    } catch (e: Exception) {
        Logger.warnWithThrowable(TAG, "Failed to initialize WebRTC", e)
        withContext(Dispatchers.Main) { reportPublishFailure(client, session, sessionId, e) }
        client.cleanupResources()
        client.publishing = false
        return
    }

    if (!client.runCaptureStep("prepare_publish", false) { client.prepareCaptureGraph() }) {
        // The capture failure reason is preferred over the generic message.
        val error = IllegalStateException(client.captureFailureReason ?: "Failed to prepare video capture graph")
        withContext(Dispatchers.Main) { reportPublishFailure(client, session, sessionId, error) }
        client.cleanupResources()
        client.publishing = false
        return
    }

    client.configureAudio()
    val peerConnection = client.createPeerConnection(session.element, sessionId)
    if (peerConnection == null) {
        val error = IllegalStateException("Failed to create peer connection")
        Logger.warn(TAG, error.message ?: "Failed to create peer connection")
        withContext(Dispatchers.Main) { reportPublishFailure(client, session, sessionId, error) }
        client.cleanupResources()
        client.publishing = false
        return
    }

    val holder = Logger.wrapPeerConnection(peerConnection)
    var createOfferAccepted = true
    // Under the lock, the holder is installed only while the session is still active. A different
    // previous holder is released, so at most one stays active.
    synchronized(client.holderStateLock) {
        if (!client.isActiveSession(session.element)) {
            createOfferAccepted = false
        } else {
            client.activeHolder?.takeIf { it !== holder }?.let { stale ->
                WhipClient.releaseHolder(client, stale)
            }
            client.activeHolder = holder
        }
    }
    // An expired session releases only this holder and clears publishing. It neither reports a
    // failure nor calls cleanupResources.
    if (!createOfferAccepted) {
        Logger.debug(TAG, "Publish session ${session.element} expired before publish; releasing orphan holder")
        WhipClient.releaseHolder(client, holder)
        client.publishing = false
        return
    }
    client.attachTracks(holder)

    // A closed holder returns without reporting a failure or clearing publishing.
    if (!holder.withConnection(CreateOfferAction(client, session.element, sessionId, false, holder, route))) {
        Logger.info(TAG, "PC holder closed before createOffer")
        return
    }
}

private suspend fun routeEmpty(
    client: WhipClient,
    session: Ref.LongRef,
    sessionId: Long,
    error: Exception,
) {
    Logger.warnWithThrowable(TAG, "Error in publish", error)
    withContext(Dispatchers.Main) { reportPublishFailure(client, session, sessionId, error) }
    client.cleanupResources()
    client.publishing = false
}

/*
 * Runs one WHIP publish attempt as a suspending routine. It emits Idle, picks an HTTP route from
 * an explicit host or from the client's media route, and then initialises WebRTC, capture, audio
 * and a peer connection before handing offer creation to the new holder. A failure in the route,
 * initialisation, capture or peer-connection steps reports Failed on the Main dispatcher, then
 * calls cleanupResources and clears publishing. The session Ref is read again at each step, and
 * holderStateLock ties the active-session check to the activeHolder swap.
 */
package app.rtc3

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

private const val TAG = "WhipClient"

internal suspend fun WhipPublishCoroutine(
    client: WhipClient,
    session: Ref.LongRef,
    sessionId: Long,
) {
    try {
        // Idle goes out before any route or WebRTC work, tagged with the session value as it
        // stands now.
        client.emitStateForSession(session.element, sessionId, ConnectionState.Idle, null, mapOf("protocol" to "whip"))

        // A null or blank whipHost falls back to whipMediaRoute(). A host header is trimmed and
        // dropped when it ends up empty, so "  " becomes null.
        val direct = client.whipHost?.takeIf { it.isNotBlank() }
        val route = if (direct != null) {
            HttpRoute(
                direct,
                client.hostHeader?.trim()?.takeIf { it.isNotEmpty() },
            )
        } else {
            client.whipMediaRoute()
        }
        publishRoute(client, session, sessionId, route)
    } catch (e: Exception) {
        // Any Exception from choosing the route or from publishRoute ends in the shared failure
        // tail.
        routeEmpty(client, session, sessionId, e)
    }
}

private suspend fun publishRoute(
    client: WhipClient,
    session: Ref.LongRef,
    sessionId: Long,
    route: HttpRoute,
) {
    // An empty url is passed to reportPublishFailure as a null error, which selects its fixed
    // empty-address message.
    if (route.url.isEmpty()) {
        WhipHelper.logWarn(TAG, "WHIP target url is empty")
        withContext(Dispatchers.Main) { reportPublishFailure(client, session, sessionId, null) }
        client.cleanupResources()
        client.publishing = false
        return
    }

    // publishTarget is stored only after the url has been checked as non-empty.
    client.publishTarget = route
    WhipHelper.logDebug(TAG, "WHIP target route: url=${route.url}, publicUrl=${route.publicUrl}, hostHeader=${route.hostHeader ?: ""}")
    client.emitStateForSession(session.element, sessionId, ConnectionState.Connecting, "创建WebRTC会话", mapOf("protocol" to "whip", "url" to route.publicUrl))

    WhipHelper.logVerbose(TAG, "Starting WHIP publish to: ${route.publicUrl}, cfg=${IceSdpUtils.describeStreamSettings(client.config)}")

    try {
        WebRtcInitializer.ensureInitialized(client.appContext)
        WhipHelper.logDebug(TAG, "WebRTC initialized (via WebRtcInitializer)")
    } catch (e: Exception) {
        WhipHelper.logWarnWithThrowable(TAG, "Failed to initialize WebRTC", e)
        withContext(Dispatchers.Main) { reportPublishFailure(client, session, sessionId, e) }
        client.cleanupResources()
        client.publishing = false
        return
    }

    // A false result means capture preparation failed. captureFailureReason, when set, becomes the
    // error message.
    if (!client.runCaptureStep("prepare_publish", false) { client.prepareCaptureGraph() }) {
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
        WhipHelper.logWarn(TAG, error.message ?: "Failed to create peer connection")
        withContext(Dispatchers.Main) { reportPublishFailure(client, session, sessionId, error) }
        client.cleanupResources()
        client.publishing = false
        return
    }

    val holder = WhipHelper.newPeerConnectionHolder(peerConnection)
    var createOfferAccepted = true
    // The activity check and the holder swap happen under one lock, so a holder is installed only
    // while its session is still active. A different earlier holder is released before it is
    // replaced.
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
    // An expired session releases its orphan holder and clears publishing, without
    // cleanupResources or a failure report.
    if (!createOfferAccepted) {
        WhipHelper.logDebug(TAG, "Publish session ${session.element} expired before publish; releasing orphan holder")
        WhipClient.releaseHolder(client, holder)
        client.publishing = false
        return
    }
    // Tracks are attached only after the holder is registered as active.
    client.attachTracks(holder)

    // A false result is logged as the holder having closed before createOffer. publishing is not
    // cleared on this path.
    if (!holder.withConnection(OfferCreator(client, session.element, sessionId, false, holder, route))) {
        WhipHelper.logInfo(TAG, "PC holder closed before createOffer")
        return
    }
}

/**
 * Logs the error, reports it on Main, then cleans up and clears publishing, the same tail as
 * publishRoute's early exits.
 */
private suspend fun routeEmpty(
    client: WhipClient,
    session: Ref.LongRef,
    sessionId: Long,
    error: Exception,
) {
    WhipHelper.logWarnWithThrowable(TAG, "Error in publish", error)
    withContext(Dispatchers.Main) { reportPublishFailure(client, session, sessionId, error) }
    client.cleanupResources()
    client.publishing = false
}

/**
 * Reports a failed publish for the session: no error means the target url was empty, an
 * IllegalStateException is a capture failure, anything else is reported with its message.
 */
private fun reportPublishFailure(
    client: WhipClient,
    session: Ref.LongRef,
    sessionId: Long,
    error: Exception?,
) {
    // IllegalStateException, including the peer-connection failure, goes to
    // WhipCaptureFailureReport with 0 when captureFailureReason is set and 1 otherwise. Any other
    // error uses its message, or its simple class name when the message is null, so a bare
    // IOException() reports "IOException".
    when (error) {
        null -> client.emitStateForSession(
            session.element, sessionId, ConnectionState.Failed, "WHIP \u53d1\u5e03\u5730\u5740\u4e3a\u7a7a", mapOf("protocol" to "whip"),
        )
        is IllegalStateException ->
            WhipCaptureFailureReport(client, session, sessionId, error, if (client.captureFailureReason != null) 0 else 1).report()
        else -> client.emitStateForSession(
            session.element, sessionId, ConnectionState.Failed,
            error.message ?: error.javaClass.simpleName, mapOf("protocol" to "whip"),
        )
    }
}

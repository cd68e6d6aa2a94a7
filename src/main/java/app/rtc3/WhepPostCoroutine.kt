/*
 * Posts a local WHEP offer and applies the server's answer; WhepPostCoroutine wraps this as a
 * coroutine body. Session currency and scope cancellation are checked before and after the HTTP
 * exchange, so a stale or cancelled negotiation stops without touching the peer connection. A
 * WhipAnswer may open the session resource, records video negotiation from the answer SDP, then
 * sets the remote description under the holder's acquire/release guard. A Failure result, or any
 * thrown exception, goes to handleSubscribeFailure with a structured log payload.
 */
package app.rtc3

import app.error.mapErrorCode
import render.SqlCallHandler
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.webrtc.SessionDescription

// WHEP：POST 本地 offer；成功时设置远端 answer，失败或异常时按错误上报。
suspend fun sendWhepOffer(
    scope: CoroutineScope,
    sessionId: Long,
    client: WhepClient,
    pcHolder: HttpRoute,
    offer: SessionDescription,
    config: WhepConfig,
    isRefresh: Boolean,
    grantFullCallback: Boolean,
    callbackHolderOpt: HttpRoute,
    onResult: PeerConnectionHolder,
    negotiationStartMs: Long
) {
    try {
        if (!WhepPlayJob.isSessionCurrent(client, sessionId)) {
            WhipHelper.logInfo("WhepClient", "Session $sessionId expired before sending SDP")
            return
        }
        scope.coroutineContext.ensureActive()

        // Only a refresh with a positive reconnectDeadlineMs passes a deadline. For example,
        // isRefresh=true with reconnectDeadlineMs=0 gives null, and so does every initial
        // negotiation.
        val deadline = if (isRefresh && client.reconnectDeadlineMs > 0) client.reconnectDeadlineMs else null
        val reconnectExhaustUnlimited = isRefresh && config.persistentReconnectMaxAttempts > 0
        // This flag needs !isRefresh while the one above needs isRefresh, so the two are never
        // both true.
        val retryInitialHttpFailure = !isRefresh && config.retryInitialHttpFailures
        // The fifth argument is always passed as null from here.
        val result = WhepClient.sendSdpWithRetry(client, pcHolder, offer, config, null, deadline, reconnectExhaustUnlimited, retryInitialHttpFailure)
        // The session may have been replaced while the request was in flight, so currency is
        // checked again before the result is used.
        if (!WhepPlayJob.isSessionCurrent(client, sessionId)) {
            WhipHelper.logInfo("WhepClient", "Session $sessionId expired after sending SDP")
            return
        }
        scope.coroutineContext.ensureActive()
        when (result) {
            is WhipAnswer -> {
                // The answer's resource location is handed over only when grantFullCallback is
                // set, and with no deadline.
                if (grantFullCallback) {
                    WhepClient.openSessionResource(
                        client = client,
                        sessionId = sessionId,
                        callbackHolder = callbackHolderOpt,
                        resourceLocation = result.location,
                        config = config,
                        deadlineMs = null
                    )
                }

                // answer SDP 详细日志：当前日志级别下不输出
                if (minOf(5, 5) <= 1) {
                    WhipHelper.logVerbose("WhepClient", IceSdpUtils.describeSdp("WHEP answer received [session=$sessionId]", result.sdp, true))
                }

                val answer = SessionDescription(SessionDescription.Type.ANSWER, result.sdp)

                // 更新视频协商状态
                val videoNegotiation = SqlCallHandler.parseMediaKind(result.sdp)
                // Video negotiation is recorded before the remote description is applied, even if
                // the holder later turns out to be closed.
                WhepClient.updateVideoNegotiation(client, videoNegotiation)

                // The observer receives the setRemoteDescription outcome, carrying the offer, the
                // answer result and the negotiation start time.
                val observer = WhepSdpObserver(sessionId, client, negotiationStartMs, config, offer, result)
                var applied = false
                // acquire can fail, and disposed is rechecked while the holder is held, so the
                // connection is used only while the holder is live. release runs in finally even
                // if setRemoteDescription throws.
                if (onResult.acquire()) {
                    try {
                        if (!onResult.disposed) {
                            onResult.connection.setRemoteDescription(observer, answer)
                            applied = true
                        }
                    } finally {
                        onResult.release()
                    }
                }
                // A holder closed in the meantime is only logged. No failure is reported.
                if (!applied) {
                    WhipHelper.logInfo("WhepClient", "Session $sessionId holder closed before setRemoteDescription")
                    return
                }
            }

            is Failure -> {
                // Failures from a superseded session are dropped silently, so they cannot be
                // reported against the current negotiation.
                if (!WhepPlayJob.isSessionCurrent(client, sessionId)) {
                    return
                }
                WhipHelper.logWarn("WhepClient", "WHEP SDP exchange failed: code=${result.errorCode}, status=${result.httpStatus}, fatal=${result.fatal}")
                // native_error_domain is HTTP when a status came back, otherwise JAVA_NET. A null
                // transportDetailCode is mapped as an empty string.
                WhepClient.handleSubscribeFailure(
                    client = client,
                    sessionId = sessionId,
                    config = config,
                    failure = result,
                    logPayload = mapOf(
                        "protocol" to "whep",
                        "error_code" to result.errorCode,
                        "http_status" to result.httpStatus,
                        "phase" to "WHEP_POST",
                        "recoverable" to !result.fatal,
                        "classification_source" to result.classificationSource,
                        "transport_detail_code" to result.transportDetailCode,
                        "native_error_domain" to if (result.httpStatus != null) "HTTP" else "JAVA_NET",
                        "native_error_name" to mapErrorCode(result.transportDetailCode ?: ""),
                        "token_expiry_delta_sec" to result.tokenExpiryDeltaSec,
                        "server_request_id" to result.serverRequestId,
                        "fatal" to result.fatal
                    )
                )
            }
        }
    } catch (e: CancellationException) {
        // This catch must come before the Exception catch, because CancellationException extends
        // IllegalStateException. Cancellation is only logged here: it is neither rethrown nor
        // reported as a failure.
        WhipHelper.logVerbose("WhepClient", "WHEP SDP exchange cancelled [session=$sessionId]")
    } catch (e: Exception) {
        // Same staleness rule as for Failure results.
        if (!WhepPlayJob.isSessionCurrent(client, sessionId)) {
            return
        }
        WhipHelper.logWarnWithThrowable("WhepClient", "Error sending SDP for WHEP", e)
        // Any other exception becomes a recoverable failure with no HTTP status, including one
        // thrown after the answer arrived. For example, an IOException from the POST is reported
        // as whep_network_error with IO_ERROR.
        val syntheticFailure = Failure(
            errorCode = "whep_network_error",
            detail = "发送SDP失败: ${e.message}",
            httpStatus = null,
            classificationSource = "JAVA_EXCEPTION",
            transportDetailCode = "IO_ERROR"
        )
        WhepClient.handleSubscribeFailure(
            client = client,
            sessionId = sessionId,
            config = config,
            failure = syntheticFailure,
            logPayload = mapOf(
                "protocol" to "whep",
                "error_code" to "whep_network_error",
                "phase" to "WHEP_POST",
                "recoverable" to true,
                "classification_source" to syntheticFailure.classificationSource,
                "transport_detail_code" to syntheticFailure.transportDetailCode,
                "native_error_domain" to "JAVA_NET",
                "native_error_name" to "IO_ERROR",
                "fatal" to false
            )
        )
    }
}

/**
 * The coroutine SetLocalDescriptionObserver launches once the local offer is set: it runs
 * [sendWhepOffer] with the observer's fields in their order.
 */
class WhepPostCoroutine(
    private val sessionId: Long,
    private val client: WhepClient,
    private val route: HttpRoute,
    private val offer: SessionDescription,
    private val config: WhepConfig,
    private val isRefresh: Boolean,
    private val grantFullCallback: Boolean,
    private val callbackHolder: HttpRoute,
    private val holder: PeerConnectionHolder,
    private val negotiationStartMs: Long,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Fields are passed by position, so constructor order must match sendWhepOffer's parameters:
     * route fills pcHolder and holder fills onResult.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        sendWhepOffer(scope, sessionId, client, route, offer, config, isRefresh, grantFullCallback, callbackHolder, holder, negotiationStartMs)
}

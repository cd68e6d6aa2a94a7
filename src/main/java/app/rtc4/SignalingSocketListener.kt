/*
 * Reacts to OkHttp WebSocket events for the signaling connection by updating shared fields on the
 * SignalingClient and forwarding events to its listener and the call core. On open it clears the
 * reconnect counters, starts a periodic ping-timeout check and sends a JOIN describing the device.
 * Text messages are parsed as JSON and dispatched by their upper-cased type. A close or failure
 * clears the joined flag and the refresh task. After a local disconnect it only resets; otherwise
 * it requests a reconnect, or for terminal close codes stops the client, synthesizes FORCE_LEAVE,
 * emits a failure and leaves the call.
 */
package app.rtc4

import okio.ByteString
import app.rtc3.ErrorSeverity
import app.rtc3.FatalErrorClassifier
import app.rtc3.WhipHelper
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import render.SqlCallHandler
import app.utils.MediaUtils
import java.util.concurrent.TimeUnit

class SignalingSocketListener(val client: SignalingClient) : WebSocketListener() {
    /**
     * Runs on every successful connect, including reconnects. The attempt counters and the
     * deadline are cleared first, so the next drop starts counting from zero.
     */
    override fun onOpen(webSocket: WebSocket, response: Response) {
        client.joined = false
        client.reconnecting = false
        client.reconnectAttempts = 0
        client.pingFailures = 0
        client.cancelReconnect()
        client.reconnectDeadline = 0L
        client.stopped = false
        WhipHelper.logVerbose("RtcCallCore", "Signaling connected")
        // The check and the assignment happen under the client's monitor, so they cannot
        // interleave with other code synchronized on it. A new periodic check is scheduled only
        // when the timeout is positive and no task exists or the existing one has been cancelled.
        synchronized(client) {
            if (client.connectTimeoutMillis > 0L &&
                (client.refreshFuture == null || client.refreshFuture?.isCancelled == true) &&
                (client.refreshFuture == null || client.refreshFuture?.isDone == true)
            ) {
                client.refreshFuture = client.reconnectExecutor.scheduleWithFixedDelay(
                    client::checkPingTimeout,
                    client.connectTimeoutMillis,
                    client.connectTimeoutMillis,
                    TimeUnit.MILLISECONDS
                )
            }
        }
        // wasConnected is read here and cleared after the JOIN is sent. resumeOnJoin keeps the
        // reconnect choice after wasConnected is reset.
        val isReconnect = client.wasConnected
        client.resumeOnJoin = isReconnect
        val join = JSONObject()
        join.put("reconnect", if (isReconnect) 1 else 0)
        // sourceName() resolves inside SqlCallHandler's scope, which is why the with block is
        // needed.
        join.put("videoSource", with(SqlCallHandler) { client.videoSource.sourceName() })
        val envelope = JSONObject().apply {
            put("platform", "android")
            put(
                "osVersion",
                android.os.Build.VERSION.RELEASE ?: ""
            )
            put("deviceModel", android.os.Build.MODEL ?: "")
            put("sdk", "android-native")
            put("sdkVersion", "2.1.3-beta1")
        }
        join.put("context", envelope)
        SignalingClient.sendSignal(client, "JOIN", join)
        client.wasConnected = false
    }

    /**
     * Binary frames are ignored; only text frames are handled.
     */
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Any exception from parsing or dispatch, including one thrown by a listener callback, is
        // caught and passed to onError instead of escaping into OkHttp's reader thread.
        runCatching {
            val msg = JSONObject(text)
            WhipHelper.logVerbose(client.logTag, "RECV <- " + msg)
            // A missing type becomes "" and falls to the unhandled branch. A missing payload
            // becomes an empty object, so handlers never receive a null payload.
            val type = msg.optString("type", "")
            val payload = msg.optJSONObject("payload") ?: JSONObject()
            val from = MediaUtils.optStringField("from", msg) ?: ""
            // Matching ignores case because the type is upper-cased before the comparison.
            when (type.uppercase()) {
                "AUTH_OK" -> client.handleAuthOk(msg, payload)
                "JOIN_OK" -> client.handleJoinOk(msg, payload)
                "READY" -> client.handleReady(payload)
                "TOKEN_WILL_EXPIRE" -> client.handleTokenWillExpire(payload)
                "JOIN" -> {
                    client.forgetPeer(from)
                    client.listener.onJoin(from, payload)
                }
                "LEAVE" -> {
                    client.ackPending(from)
                    client.listener.onLeave(from, payload)
                }
                "OFFER" -> client.listener.onOffer(from, payload)
                "ANSWER" -> client.listener.onAnswer(from, payload)
                "ICE" -> client.listener.onIceCandidate(from, payload)
                "MESSAGE_ACK" -> {
                    // A missing seq reads as -1 in both lookups. The callback stored under the
                    // acknowledged seq is removed, so it runs at most once, on the main handler.
                    synchronized(client.lock) {
                        client.pendingMessages.remove(msg.optLong("seq", -1L))
                    }
                    val ackSeq = msg.optLong("seq", -1L)
                    client.listener.let { handler ->
                        val call = handler.call
                        call.peerPublishPrefs.remove(ackSeq)?.let { callback ->
                            call.mainHandler.post { callback.invoke(Unit) }
                        }
                    }
                }
                "MESSAGE" -> {
                    // A missing message is delivered as an empty string. Observers are notified on
                    // the main handler, not on the socket thread.
                    val message = payload.optString("message", "")
                    client.listener.let { handler ->
                        handler.call.mainHandler.post {
                            handler.call.peerChanges.forEach { it.onSignalingMessage(from, message) }
                        }
                    }
                }
                "ADMIN_CONTROL" -> client.listener.onAdminControl(payload)
                "CONTROL" -> client.listener.onMediaState(from, payload)
                "PONG" -> {
                    // no-op
                }
                "ERROR" -> {
                    // The tracked request is removed for every ERROR, whatever its code. A
                    // user_offline error for a retired request is only logged. Every other error
                    // is logged, classified and forwarded to onError.
                    val code = payload.optString("code", "unknown")
                    val errorMsg = payload.optString("message", "Unknown error")
                    val pending = synchronized(client.lock) {
                        client.pendingMessages.remove(msg.optLong("seq", -1L))
                    }
                    if (code == "user_offline" && pending?.retired == true) {
                        WhipHelper.logDebug(
                            client.logTag,
                            "Retired peer request cancelled type=${pending.type} seq=${msg.optLong("seq", -1L)}"
                        )
                    } else {
                        WhipHelper.logInfo(
                            client.logTag,
                            "Signal request failed code=$code type=${pending?.type ?: "untracked"} retired=${pending?.retired ?: false}"
                        )
                        // On a FATAL classification the client is stopped and reset before
                        // onError, so the listener sees it already shut down.
                        val severity = FatalErrorClassifier.classify(code, errorMsg)
                        if (severity == ErrorSeverity.FATAL) {
                            client.stopped = true
                            client.reset()
                        }
                        client.listener.onError(code, errorMsg)
                    }
                }
                "TOKEN_EXPIRED" -> {
                    // A missing, zero or negative tokenExpiresAt is passed on as -1.
                    val expiresAt = payload.optLong("tokenExpiresAt", 0L)
                    if (expiresAt > 0L) client.listener.onTokenExpired(expiresAt)
                    else client.listener.onTokenExpired(-1L)
                }
                "FORCE_LEAVE" -> {
                    client.listener.onForceLeave(payload)
                }
                else -> WhipHelper.logVerbose(client.logTag, "Unhandled signaling type=" + type)
            }
        }.onFailure { e ->
            client.listener.onError("Failed to parse signaling message: " + e.message, e)
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        WhipHelper.logVerbose(client.logTag, "WebSocket closing: code=" + code + " reason=" + reason)
        // joined is cleared as soon as the server starts closing, before onClosed arrives.
        client.joined = false
        // Echoes the peer's code and reason to complete the close handshake; a close without a
        // status code (1005) is answered with 1000.
        webSocket.close(if (code == 1005) 1000 else code, reason)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        WhipHelper.logVerbose(client.logTag, "WebSocket closed: code=" + code + " reason=" + reason)
        client.joined = false
        client.cancelRefresh()
        // After a local disconnect the close only resets the client; no reconnect, FORCE_LEAVE or
        // call failure follows.
        if (client.closing) {
            client.reset()
            WhipHelper.logVerbose(client.logTag, "Ignore WebSocket closed callback after local disconnect")
            return
        }
        // Code 1000 and the listed 44xx codes count as terminal. Every other code, 4406 included,
        // requests a reconnect.
        val isAuthOrForceClose = when (code) {
            1000, 4401, 4402, 4403, 4404, 4405, 4407, 4408, 4409, 4410 -> true
            else -> false
        }
        if (!isAuthOrForceClose) {
            client.requestReconnect("closed:" + code)
        } else {
            // Terminal close codes stop the client instead of reconnecting
            val superseded = client.closing
            client.stopped = true
            client.reset()
            if (!superseded) {
                // Only 4407, 4408 and 4410 produce a synthesized FORCE_LEAVE. For example, 4408
                // gives reason CHANNEL_DISMISSED, reasonCode 4 and terminal true, while 4407 gives
                // reasonCode 3. Other terminal codes stop the client without one.
                val cause = when (code) {
                    4407 -> "KICKED"
                    4408 -> "CHANNEL_DISMISSED"
                    4410 -> "DUPLICATE_LOGIN"
                    else -> null
                }
                val payload = cause?.let {
                    org.json.JSONObject().apply {
                        put("reason", it)
                        put(
                            "reasonCode",
                            when {
                                it.equals("CHANNEL_DISMISSED", true) -> 4
                                it.equals("DUPLICATE_LOGIN", true) -> 6
                                else -> 3
                            }
                        )
                        put("terminal", true)
                    }
                }
                if (payload != null) {
                    WhipHelper.logDebug(client.logTag, "Synthesize FORCE_LEAVE from close code=$code closeReason=$reason payload=$payload")
                    client.listener.onForceLeave(payload)
                }
            }
        }
        // This block runs for every close that reaches this point, reconnectable ones included. It
        // returns early during a local leave, or when the call is already Failed or idle.
        client.listener.let { handler ->
            if (handler.call.leaving) {
                WhipHelper.logVerbose("RtcCallCore", "Signaling socket closed after local leave: code=$code reason=$reason")
                return
            }
            val terminalPolicy = handler.call.connectionState is Failed || handler.call.connectionState is IdleState
            if (terminalPolicy) {
                WhipHelper.logVerbose("RtcCallCore", "Ignore signaling socket closed in terminal state: code=$code reason=$reason")
                return
            }
            val toxicity = InteractiveFailureContext.authErrorCodes
            val mapped = handler.call
            // Whether joinCompleted has completed decides if the failure phase is reported as
            // SIGNALING_RUNTIME or JOIN.
            val isCallActive = mapped.joinCompleted.isCompleted
            // mappedReason is non-null exactly for the terminal codes above, so only those build a
            // failure. For example, 4403 maps to AUTH_TOKEN_INVALID with errorCode AUTH_FAILED and
            // scope TOKEN, and 1000 maps to NORMAL_CLOSE with errorCode SIGNALING_CLOSED and scope
            // SIGNALING.
            val mappedReason =
                when (code) {
                    1000 -> "NORMAL_CLOSE"
                    4401 -> "AUTH_HEADER_MISSING"
                    4402 -> "AUTH_HEADER_INVALID"
                    4403 -> "AUTH_TOKEN_INVALID"
                    4404 -> "USER_MISSING"
                    4405 -> "IDENTITY_BINDING_FAILED"
                    4407 -> "KICKED"
                    4408 -> "CHANNEL_DISMISSED"
                    4409 -> "TOKEN_EXPIRED"
                    4410 -> "DUPLICATE_LOGIN"
                    else -> null
                }
            val wsErr = if (mappedReason != null) {
                val errCode = when (code) {
                    in 4401..4405 -> "AUTH_FAILED"
                    4407 -> "KICKED"
                    4408 -> "CHANNEL_DISMISSED"
                    4409 -> "TOKEN_EXPIRED"
                    4410 -> "DUPLICATE_LOGIN"
                    else -> "SIGNALING_CLOSED"
                }
                InteractiveFailureContext(
                    errorCode = errCode,
                    phase = if (isCallActive) "SIGNALING_RUNTIME" else "JOIN",
                    recoverable = false,
                    failureScope = if (code in 4401..4405 || code == 4409) "TOKEN" else "SIGNALING",
                    endsSession = true,
                    classificationSource = "WEBSOCKET_CLOSE_CODE",
                    transportDetailCode = mappedReason,
                    nativeErrorDomain = "WEBSOCKET_CLOSE",
                    nativeErrorName = mappedReason,
                    nativeCode = code
                )
            } else null
            // finalized is null when no failure was built, and that case takes the reconnecting
            // path below.
            val finalized = wsErr?.let { wr -> handler.call.withTokenExpiry(wr) }
            if (finalized != null) {
                // compareAndSet lets only the close that flips joined from true to false run the
                // teardown. For example, 4407 with reason "bye" sets Failed("kicked: bye"). The
                // return below applies either way, so a terminal code never reaches the
                // reconnecting state.
                if (handler.call.joined.compareAndSet(true, false)) {
                    handler.call.emitError(finalized)
                    handler.call.cancelReconnect()
                    handler.call.groupSession?.also {
                        val rawTerminalReason = "terminal websocket close: $code"
                        WhipHelper.logInfo("RtcCallCore", "Terminate group session: $rawTerminalReason")
                        it.stopped.set(true)
                    }
                    handler.call.leaveChannel { CallStepAction(handler.call, 12).invoke() }
                    handler.call.setConnectionState(Failed(finalized.errorCode.lowercase() + ": " + reason))
                }
                return
            }
            WhipHelper.logInfo("RtcCallCore", "Signaling socket closed, reconnecting... code=" + code + " reason=" + reason)
            // Only non-terminal closes get here, after requestReconnect was already called above.
            handler.call.setConnectionState(Sentinel.SECOND)
        }
    }

    /**
     * A failure is handled like a non-terminal close. After a local disconnect the client is only
     * reset. Otherwise the reconnect is requested before onError runs, and the call's connection
     * state is left unchanged, unlike in onClosed.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        WhipHelper.logWarnWithThrowable(client.logTag, "WebSocket failure: " + t.message, t)
        client.joined = false
        client.cancelRefresh()
        if (client.closing) {
            client.reset()
            WhipHelper.logVerbose(client.logTag, "Ignore WebSocket failure after local disconnect")
            return
        }
        client.requestReconnect("failure:" + t.message)
        client.listener.onError("WebSocket failure: " + t.message, t)
    }
}

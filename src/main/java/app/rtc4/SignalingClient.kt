package app.rtc4

import app.rtc3.WhipHelper
import app.task.ActionRunnable
import app.utils.MediaUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * WebSocket signaling connection of an interactive call. SignalingSocketListener feeds the socket
 * callbacks back into this client's state; messages addressed to a peer get a sequence number and
 * stay in pendingMessages until MESSAGE_ACK or ERROR names that number.
 */
class SignalingClient(
    val url: String,
    @Volatile @JvmField var authToken: String?,
    @Volatile @JvmField var tokenExpiresAtSec: Long?,
    @JvmField val listener: SignalingMessageHandler,
    @JvmField val logTag: String = "RtcCallCore",
) {
    @Volatile @JvmField var socket: WebSocket? = null
    @Volatile @JvmField var joined = false
    @Volatile @JvmField var reconnecting = false
    @Volatile @JvmField var stopped = false
    @Volatile @JvmField var closing = false
    @Volatile @JvmField var reconnectAttempts = 0
    /** Attempt count at which the last reconnect gave up; it outlives the reset of reconnectAttempts. */
    @Volatile @JvmField var pendingCallType: Int? = null
    @Volatile @JvmField var pingFailures = 0
    /** Elapsed-realtime deadline of the current reconnect window, 0 when none is running. */
    @Volatile @JvmField var reconnectDeadline = 0L
    /** Interval of the ping check scheduled on open; 0 or less disables it. */
    @JvmField var connectTimeoutMillis = 10_000L
    @JvmField var refreshFuture: ScheduledFuture<*>? = null
    private var reconnectFuture: ScheduledFuture<*>? = null
    @JvmField val reconnectExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "RtcSignaling").apply { isDaemon = true }
    }
    /** True while a new socket replaces one that had been open, so JOIN is sent with reconnect=1. */
    @Volatile @JvmField var wasConnected = false
    @Volatile @JvmField var resumeOnJoin = false
    @Volatile @JvmField var videoSource: VideoSource2 = VideoSource2.CAMERA
    @JvmField val lock = Any()
    @JvmField internal val pendingMessages = LinkedHashMap<Long, PeerRequest>()
    private var nextSeq = 1L
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .build()

    companion object {
        /** Reconnects give up after this long without a JOIN_OK. */
        const val RECONNECT_WINDOW_MS = 30_000L
        const val MAX_PING_FAILURES = 3

        @JvmStatic
        fun sendSignal(client: SignalingClient, type: String, payload: JSONObject): Boolean =
            client.send(client.buildMessage(type, null, payload))
    }

    /** Opens the socket, sending the token as a bearer header; does nothing once stopped. */
    fun connect() {
        if (stopped) return
        closing = false
        val builder = Request.Builder().url(url)
        val token = authToken
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        WhipHelper.logVerbose(logTag, "Signaling connecting to $url")
        socket = httpClient.newWebSocket(builder.build(), SignalingSocketListener(this))
    }

    /**
     * A message to a peer gets the next sequence number and is tracked until it is acknowledged;
     * messages without a peer are sent untracked.
     */
    fun buildMessage(type: String, to: String?, payload: JSONObject): JSONObject {
        val message = JSONObject().put("type", type).put("payload", payload)
        if (to != null) {
            val seq = synchronized(lock) {
                val seq = nextSeq++
                pendingMessages[seq] = PeerRequest(type, to, false)
                seq
            }
            message.put("to", to)
            message.put("seq", seq)
        }
        return message
    }

    fun send(type: String, payload: JSONObject): Boolean = send(buildMessage(type, null, payload))

    /** False when there is no socket or OkHttp refused the frame (closing or queue full). */
    fun send(message: JSONObject): Boolean {
        val ws = socket ?: return false
        WhipHelper.logVerbose(logTag, "SEND -> " + if (message.optString("type") == "AUTH") "AUTH" else message)
        return ws.send(message.toString())
    }

    fun sendAdminAck(commandId: String?, status: String, audioAllowed: Boolean, videoAllowed: Boolean): Boolean {
        val payload = JSONObject()
            .put("commandId", commandId ?: JSONObject.NULL)
            .put("status", status)
            .put("publishAudioAllowed", audioAllowed)
            .put("publishVideoAllowed", videoAllowed)
        return send("ADMIN_ACK", payload)
    }

    /** Stores the new token and hands it to the open connection. */
    fun authenticate(token: String) {
        authToken = token
        send("AUTH", JSONObject().put("token", token))
    }

    /**
     * A failed send counts as a ping failure; after MAX_PING_FAILURES in a row the connection is
     * treated as dead and a reconnect is requested.
     */
    fun sendPing() {
        if (send("PING", JSONObject())) {
            pingFailures = 0
            return
        }
        pingFailures++
        if (pingFailures >= MAX_PING_FAILURES) {
            WhipHelper.logInfo(logTag, "Ping failed $pingFailures times, reconnecting")
            pingFailures = 0
            socket?.cancel()
            socket = null
            joined = false
            requestReconnect("ping_failed")
        }
    }

    /** Runs on reconnectExecutor at each ping interval. */
    fun checkPingTimeout() {
        if (stopped || closing || socket == null) return
        ActionRunnable(this, 20).run()
    }

    fun handleAuthOk(message: JSONObject, payload: JSONObject) {
        if (payload.has("tokenExpiresAt")) {
            tokenExpiresAtSec = payload.optLong("tokenExpiresAt")
        }
        WhipHelper.logVerbose(logTag, "AUTH_OK seq=" + message.optLong("seq", -1L))
        // In group mode the publish route and the room's participants (each with its play URL)
        // go to the group session, which publishes over WHIP and plays each participant over WHEP.
        val call = listener.call
        if (call.isGroup()) {
            val snapshot = parseAuthOk(call, payload)
            @Suppress("UNCHECKED_CAST")
            call.groupSession().applyServerUpdate(snapshot.payload, snapshot.mediaStates as Map<String, ParticipantMediaState>)
        }
    }

    /** The AUTH_OK payload, with each participant's media state keyed by user id. */
    fun parseAuthOk(call: RtcCallCore, payload: JSONObject): ParticipantsSnapshot {
        val participants = ArrayList<Any>()
        val mediaStates = LinkedHashMap<String, ParticipantMediaState>()
        val list = payload.optJSONArray("participants")
        for (i in 0 until (list?.length() ?: 0)) {
            val update = list!!.optJSONObject(i)?.let { call.parseRemoteUser(null, it) } ?: continue
            participants += update.info
            mediaStates[update.info.userId] = update.mediaState
        }
        val ruleIds = payload.optJSONArray("controlRuleIds")
        val auth = AuthOkPayload(
            role = MediaUtils.optStringField("role", payload),
            callType = call.config.callType,
            publishUrl = MediaUtils.optStringField("publishUrl", payload),
            publishHostHeader = MediaUtils.optStringField("publishHostHeader", payload),
            participants = participants,
            tokenExpiresAtSec = if (payload.has("tokenExpiresAt")) payload.optLong("tokenExpiresAt") else null,
            message = MediaUtils.optStringField("message", payload),
            idleTimeoutSeconds = if (payload.has("idleTimeoutSeconds")) payload.optLong("idleTimeoutSeconds") else null,
            publishAudioAllowed = MediaUtils.optBooleanField("publishAudioAllowed", payload),
            publishVideoAllowed = MediaUtils.optBooleanField("publishVideoAllowed", payload),
            controlRuleIds = (0 until (ruleIds?.length() ?: 0)).map { ruleIds!!.get(it) },
            connectionId = MediaUtils.optStringField("connectionId", payload),
        )
        return ParticipantsSnapshot(auth, mediaStates)
    }

    /** The join is complete: the reconnect window closes and CONTROL messages may be sent. */
    fun handleJoinOk(message: JSONObject, payload: JSONObject) {
        joined = true
        reconnecting = false
        reconnectAttempts = 0
        reconnectDeadline = 0L
        pendingCallType = null
        cancelReconnect()
        WhipHelper.logVerbose(logTag, "JOIN_OK resume=" + resumeOnJoin + " payload=" + payload)
        if (payload.has("iceServers")) listener.call.turnCredentials = TurnCredentials.fromPayload(payload)
        listener.call.joinCompleted.complete(Unit)
        listener.call.mainHandler.post { listener.call.listener.onSignalingJoined() }
    }

    fun handleReady(payload: JSONObject) {
        WhipHelper.logVerbose(logTag, "READY $payload")
    }

    /** Passes the seconds left on the token to the call, which refreshes it when it can. */
    fun handleTokenWillExpire(payload: JSONObject) {
        val expiresAt = payload.optLong("tokenExpiresAt", 0L)
        if (expiresAt <= 0L) return
        tokenExpiresAtSec = expiresAt
        listener.call.onTokenRefreshNeeded(expiresAt - System.currentTimeMillis() / 1000L, expiresAt)
    }

    /** A peer that joins again starts fresh: requests to its earlier session are dropped. */
    fun forgetPeer(peerId: String) {
        synchronized(lock) {
            pendingMessages.entries.removeAll { it.value.peer == peerId }
        }
    }

    /** Requests to a peer that left are retired, so a late user_offline error for them is expected. */
    fun ackPending(peerId: String) {
        synchronized(lock) {
            for (entry in pendingMessages.entries) {
                if (entry.value.peer == peerId && !entry.value.retired) {
                    entry.setValue(entry.value.copy(retired = true))
                }
            }
        }
    }

    /**
     * Opens a reconnect window on the first request and retries with a growing delay (1 s, 2 s,
     * 4 s, capped at 8 s); once the window has passed the client stops and the listener hears a
     * "Reconnect timeout" error.
     */
    fun requestReconnect(reason: String) {
        if (stopped || closing) return
        val now = android.os.SystemClock.elapsedRealtime()
        if (!reconnecting) {
            reconnecting = true
            reconnectDeadline = now + RECONNECT_WINDOW_MS
        }
        if (reconnectDeadline in 1..now) {
            pendingCallType = reconnectAttempts
            stopped = true
            reset()
            listener.onError("Reconnect timeout after $pendingCallType attempts ($reason)", null)
            return
        }
        val delay = minOf(1000L shl minOf(reconnectAttempts, 3), 8000L)
        scheduleReconnect(delay, reason)
    }

    fun scheduleReconnect(delayMs: Long, reason: String) {
        synchronized(this) {
            reconnectFuture?.cancel(false)
            reconnectFuture = reconnectExecutor.schedule({
                if (stopped || closing) return@schedule
                reconnectAttempts++
                wasConnected = true
                WhipHelper.logVerbose(logTag, "Signaling reconnect attempt=$reconnectAttempts reason=$reason")
                connect()
            }, delayMs, TimeUnit.MILLISECONDS)
        }
    }

    /** Time left in the reconnect window, or null when none is running. */
    fun getRemainingMillis(): Long? {
        val deadline = reconnectDeadline
        if (deadline <= 0L) return null
        return maxOf(0L, deadline - android.os.SystemClock.elapsedRealtime())
    }

    fun cancelReconnect() {
        synchronized(this) {
            reconnectFuture?.cancel(false)
            reconnectFuture = null
        }
    }

    fun cancelRefresh() {
        synchronized(this) {
            refreshFuture?.cancel(false)
            refreshFuture = null
        }
    }

    /** Drops the connection state; pending requests are forgotten. */
    fun reset() {
        cancelReconnect()
        cancelRefresh()
        joined = false
        reconnecting = false
        reconnectAttempts = 0
        reconnectDeadline = 0L
        socket = null
        synchronized(lock) {
            pendingMessages.clear()
        }
    }

    /** [disconnect] as the call core's leave and release name it. */
    fun close() = disconnect()

    /** Local close: later socket callbacks only reset the client. */
    fun disconnect() {
        closing = true
        stopped = true
        val ws = socket
        reset()
        ws?.close(1000, "client leave")
        reconnectExecutor.shutdown()
    }
}

package com.dorbevex.im.im_app

import android.os.Looper
import android.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: a local server playing the UU call's proxy (node-ip names this server) and its
 * signaling socket (`/ws/signaling`); [routes] answers a request first, where it has an answer.
 */
class SignalingServer(private val routes: (RecordedRequest) -> MockResponse? = { null }) {
    val server = MockWebServer()

    /** What the signaling server received, and its socket to the app. */
    val received = CopyOnWriteArrayList<JSONObject>()
    @Volatile var socket: WebSocket? = null
    @Volatile var closed = false

    val proxy: String get() = "http://127.0.0.1:${server.port}"

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = routes(request) ?: when (request.requestUrl!!.encodedPath) {
                "/live/sdk/node-ip" -> MockResponse().setBody("""{"ip":"127.0.0.1:${server.port}","node_source":"zlm"}""")
                "/ws/signaling" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                    override fun onMessage(webSocket: WebSocket, text: String) { received += JSONObject(text) }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); closed = true }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { closed = true }
                })
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    /** The first message of [type] the app sent. */
    fun sent(type: String) = received.firstOrNull { it.optString("type") == type }

    /** Sends a signaling message from the server to the app. */
    fun signal(type: String, from: String?, payload: JSONObject) {
        val message = JSONObject().put("type", type).put("payload", payload)
        if (from != null) message.put("from", from)
        socket!!.send(message.toString())
    }

    companion object {
        /** An interactive call token for [userId] in [channel], valid for an hour. */
        fun token(channel: String, userId: String): String {
            val expires = System.currentTimeMillis() / 1000 + 3600
            val text = "vh1|$channel|$userId|$expires|interactive|${"ab".repeat(32)}"
            return Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
        }

        /** Lets the main looper and the background threads run until [done] holds (at most [timeoutMs]). */
        fun waitUntil(what: String, timeoutMs: Long, details: () -> Any?, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; ${details()}" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
    }
}

package com.dorbevex.im.im_app

import android.os.Looper
import android.util.Base64
import app.channel2.JoinChannelRequest2
import app.channel2.RtcHostApi
import font.fallback.AppPrefs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MessageCodec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The UU call of the rtc_sdk plugin, driven through MainActivity's engine as the Dart side would:
 * a local server plays the proxy (node-ip) and the signaling socket.
 */
@RunWith(RobolectricTestRunner::class)
class UuCallTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var engine: FlutterEngine
    private val server = MockWebServer()
    private val codec: MessageCodec<Any?> = RtcHostApi.getCodec()

    /** What the signaling server received, and its socket to the app. */
    private val received = CopyOnWriteArrayList<JSONObject>()
    @Volatile private var socket: WebSocket? = null

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/live/sdk/node-ip" -> MockResponse().setBody("""{"ip":"127.0.0.1:${server.port}","node_source":"zlm"}""")
                "/ws/signaling" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                    override fun onMessage(webSocket: WebSocket, text: String) { received += JSONObject(text) }
                })
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        AppPrefs.appSharedPrefs = null
        AppPrefs.flutterSharedPrefs = null
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        engine = controller.get().flutterEngine!!
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server.shutdown()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper and the background threads run until [done] holds (at most 10 s). */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; server got $received" }
            idle()
            Thread.sleep(10)
        }
    }

    /** Calls UuRtcHostApi.[method] with [args]; the Pigeon reply list. */
    private fun call(method: String, vararg args: Any?): List<*> {
        var reply: List<*>? = null
        engine.dartExecutor.handlePlatformMessage(
            "dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.$method", codec.encodeMessage(args.toList()),
        ) { reply = codec.decodeMessage(it) as List<*> }
        idle()
        return reply!!
    }

    private fun sent(type: String) = received.firstOrNull { it.optString("type") == type }

    private fun token(channel: String, userId: String): String {
        val expires = System.currentTimeMillis() / 1000 + 3600
        val text = "vh1|$channel|$userId|$expires|interactive|${"ab".repeat(32)}"
        return Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun joinIsAnsweredAndAnOfferGetsAnAnswer() {
        assertEquals(listOf(null), call("initialize", "http://127.0.0.1:${server.port}"))
        assertEquals(listOf(null), call("joinChannel", JoinChannelRequest2(token("room1", "alice"), "room1", "alice", true)))
        waitUntil("JOIN") { sent("JOIN") != null }
        socket!!.send(JSONObject().put("type", "JOIN_OK").put("payload", JSONObject()).toString())
        socket!!.send(JSONObject().put("type", "JOIN").put("from", "bob").put("payload", JSONObject().put("userId", "bob")).toString())
        val offer = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\n"
        socket!!.send(JSONObject().put("type", "OFFER").put("from", "bob").put("payload", JSONObject().put("sdp", offer).put("sdpType", "offer")).toString())
        waitUntil("ANSWER") { sent("ANSWER") != null }
        val answer = sent("ANSWER")!!
        assertEquals("bob", answer.getString("to"))
        assertTrue(answer.getJSONObject("payload").getString("sdp").contains("m=video"))
    }
}

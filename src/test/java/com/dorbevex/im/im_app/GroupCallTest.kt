package com.dorbevex.im.im_app

import android.Manifest
import android.os.Looper
import android.util.Base64
import app.channel2.RtcHostApi
import app.rtc4.CallMode
import app.rtc4.RtcSessionCoreConfig
import app.rtc4.SessionMediaOptions
import font.fallback.AppPrefs
import io.flutter.plugin.common.MessageCodec
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A group call of the UU engine: AUTH_OK names the WHIP publish URL and the participants with
 * their WHEP play URLs; a local server plays the proxy, the signaling socket and both endpoints.
 * Dart cannot choose group mode (its join is one-to-one), so the engine is started in group mode
 * directly, after the Dart side has set the proxy.
 */
@RunWith(RobolectricTestRunner::class)
class GroupCallTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val server = MockWebServer()
    private val received = CopyOnWriteArrayList<JSONObject>()
    private val posts = CopyOnWriteArrayList<RecordedRequest>()
    @Volatile private var socket: WebSocket? = null
    private val answer = "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\n"

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path == "/live/sdk/node-ip" -> MockResponse().setBody("""{"ip":"127.0.0.1:${server.port}","node_source":"zlm"}""")
                request.path == "/ws/signaling" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                    override fun onMessage(webSocket: WebSocket, text: String) { received += JSONObject(text) }
                })
                request.method == "POST" && (request.path!!.startsWith("/whip/") || request.path!!.startsWith("/whep/")) -> {
                    posts += request
                    MockResponse().setResponseCode(201).setHeader("Location", request.path + "/session").setBody(answer)
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        AppPrefs.appSharedPrefs = null
        AppPrefs.flutterSharedPrefs = null
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        socket?.close(1000, null)
        server.shutdown()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; server got $received, posts ${posts.map { it.path }}" }
            idle()
            Thread.sleep(10)
        }
    }

    private fun token(channel: String, userId: String): String {
        val expires = System.currentTimeMillis() / 1000 + 3600
        val text = "vh1|$channel|$userId|$expires|interactive|${"ab".repeat(32)}"
        return Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun authOkStartsTheWhipPublishAndTheWhepPlayOfEachParticipant() {
        val proxy = "http://127.0.0.1:${server.port}"
        val codec: MessageCodec<Any?> = RtcHostApi.getCodec()
        var reply: Any? = null
        controller.get().flutterEngine!!.dartExecutor.handlePlatformMessage(
            "dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.initialize", codec.encodeMessage(listOf(proxy)),
        ) { reply = codec.decodeMessage(it) }
        idle()
        assertEquals(listOf(null), reply)

        val engine = session.RtcSession(RtcSessionCoreConfig(RuntimeEnvironment.getApplication(), "vh1", CallMode.GROUP, null, "", ""))
        engine.start(token("room1", "alice"), "room1", "alice", SessionMediaOptions().apply {
            callType = CallMode.GROUP
            autoSubscribeAudio = true
            autoSubscribeVideo = true
        }, null)
        waitUntil("JOIN") { received.any { it.optString("type") == "JOIN" } }
        val participants = JSONArray().put(JSONObject().put("userId", "bob").put("playUrl", "$proxy/whep/bob"))
        socket!!.send(JSONObject().put("type", "AUTH_OK").put("payload",
            JSONObject().put("publishUrl", "$proxy/whip/alice").put("participants", participants)).toString())
        socket!!.send(JSONObject().put("type", "JOIN_OK").put("payload", JSONObject()).toString())

        waitUntil("the WHIP offer and the WHEP offer") { posts.any { it.path == "/whip/alice" } && posts.any { it.path == "/whep/bob" } }
        val whip = posts.first { it.path == "/whip/alice" }
        assertEquals("application/sdp", whip.getHeader("Content-Type"))
        assertTrue(whip.body.readUtf8().contains("m=video"))
        assertTrue(posts.first { it.path == "/whep/bob" }.body.readUtf8().startsWith("v=0"))
        engine.stop()
    }
}

/*
 * Drives a group-mode session against a local mock server and checks that its publish and play
 * offers reach that server over HTTP. Setup starts the server, then the activity with camera and
 * microphone granted. The test first initializes the UU host API over Pigeon so the proxy is set.
 * It then starts a session itself, feeds it signaling messages and polls the recorded POSTs.
 * Teardown destroys the activity before closing the socket and shutting the server down.
 */
package com.dorbevex.im.im_app

import android.Manifest
import app.channel2.RtcHostApi
import app.rtc4.CallMode
import app.rtc4.RtcSessionCoreConfig
import app.rtc4.SessionMediaOptions
import io.flutter.plugin.common.MessageCodec
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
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
    /**
     * A thread-safe list, because MockWebServer records requests on its own threads while the test
     * thread polls and reads them.
     */
    private val posts = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * The SDP answer returned to every WHIP and WHEP POST: a single video section with mid 0.
     */
    private val answer = "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\n"
    /**
     * Answers only POSTs under /whip/ or /whep/; this handler returns null for every other
     * request.
     */
    private val signaling = SignalingServer { request ->
        if (request.method == "POST" && (request.path!!.startsWith("/whip/") || request.path!!.startsWith("/whep/"))) {
            posts += request
            // Replies 201 with a Location made from the request path, so a POST to /whip/alice
            // gets /whip/alice/session.
            MockResponse().setResponseCode(201).setHeader("Location", request.path + "/session").setBody(answer)
        } else null
    }

    @Before
    fun setUp() {
        signaling.start()
        // Granted before the activity starts, so publishing can capture camera and microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        controller = startMainActivity()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        signaling.socket?.close(1000, null)
        signaling.server.shutdown()
    }

    /**
     * Polls for up to 15 seconds; on timeout the message lists what the server received and the
     * paths of the POSTs.
     */
    private fun waitUntil(what: String, done: () -> Boolean) =
        SignalingServer.waitUntil(what, 15_000, { "server got ${signaling.received}, posts ${posts.map { it.path }}" }, done)

    @Test
    fun authOkStartsTheWhipPublishAndTheWhepPlayOfEachParticipant() {
        val proxy = signaling.proxy
        val codec: MessageCodec<Any?> = RtcHostApi.getCodec()
        // A Pigeon call that returns nothing succeeds as a one-element list holding null.
        val reply = DartSide(controller.get().flutterEngine!!).pigeon("dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.initialize", codec, listOf(proxy))
        assertEquals(listOf(null), reply)

        val engine = session.RtcSession(RtcSessionCoreConfig(RuntimeEnvironment.getApplication(), "vh1", CallMode.GROUP, null, "", ""))
        engine.start(SignalingServer.token("room1", "alice"), "room1", "alice", SessionMediaOptions().apply {
            callType = CallMode.GROUP
            autoSubscribeAudio = true
            autoSubscribeVideo = true
        }, null)
        // AUTH_OK and JOIN_OK are sent only after the session's JOIN is seen, so they answer a
        // join that is already under way.
        waitUntil("JOIN") { signaling.sent("JOIN") != null }
        val participants = JSONArray().put(JSONObject().put("userId", "bob").put("playUrl", "$proxy/whep/bob"))
        // Names alice's publish URL under /whip/ and one participant, bob, who plays from
        // /whep/bob; both point at the mock server.
        signaling.signal("AUTH_OK", null, JSONObject().put("publishUrl", "$proxy/whip/alice").put("participants", participants))
        signaling.signal("JOIN_OK", null, JSONObject())

        waitUntil("the WHIP offer and the WHEP offer") { posts.any { it.path == "/whip/alice" } && posts.any { it.path == "/whep/bob" } }
        val whip = posts.first { it.path == "/whip/alice" }
        assertEquals("application/sdp", whip.getHeader("Content-Type"))
        assertTrue(whip.body.readUtf8().contains("m=video"))
        // The WHEP offer must be a real SDP body, which always begins with the v=0 version line.
        assertTrue(posts.first { it.path == "/whep/bob" }.body.readUtf8().startsWith("v=0"))
        engine.stop()
    }
}

package com.dorbevex.im.im_app

import android.view.TextureView
import app.call.ui.PresentationState
import app.channel2.JoinChannelRequest2
import app.channel2.JoinChannelSuccessEvent2
import app.channel2.RtcConnectionStateChangedEvent
import app.channel2.RtcHostApi
import app.channel2.UuRemoteMediaStateChangedEvent
import app.channel2.UuUserEvent
import app.channel2.UuUserLeftEvent
import app.rtc5.RtcSession
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MessageCodec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
    private val signaling = SignalingServer()
    private val codec: MessageCodec<Any?> = RtcHostApi.getCodec()

    @Before
    fun setUp() {
        signaling.start()
        controller = startMainActivity()
        engine = controller.get().flutterEngine!!
    }

    /** Releases the call (dispose), so no lease, socket or thread of it outlives the test. */
    @After
    fun tearDown() {
        call("dispose")
        if (signaling.socket != null) waitUntil("socket closed") { signaling.closed }
        controller.pause().stop().destroy()
        signaling.server.shutdown()
    }

    private fun waitUntil(what: String, done: () -> Boolean) =
        SignalingServer.waitUntil(what, 10_000, { "server got ${signaling.received}" }, done)

    /** Calls rtc_sdk's [api].[method] with [args]; the Pigeon reply list. */
    private fun call(method: String, vararg args: Any?, api: String = "UuRtcHostApi"): List<*> =
        DartSide(engine).pigeon("dev.flutter.pigeon.rtc_sdk.$api.$method", codec, args.toList()) as List<*>

    /** Plays UuRtcFlutterApi on the Dart side: each event as (method, event). */
    private fun uuEvents(): MutableList<Pair<String, Any?>> {
        val events = CopyOnWriteArrayList<Pair<String, Any?>>()
        for (method in listOf("onConnectionStateChanged", "onJoinChannelSuccess", "onUserJoined", "onUserLeft",
            "onRemoteAudioStateChanged", "onRemoteVideoStateChanged", "onError", "onJoinChannelRejected")) {
            engine.dartExecutor.setDartHandler("dev.flutter.pigeon.rtc_sdk.UuRtcFlutterApi.$method") { message, reply ->
                events += method to (codec.decodeMessage(message) as List<*>)[0]
                reply.reply(codec.encodeMessage(emptyList<Any?>()))
            }
        }
        return events
    }

    /** Initializes with the local proxy, joins room1 as [userId] and waits for the app's JOIN. */
    private fun join(joinOk: JSONObject = JSONObject(), userId: String = "33") {
        assertEquals(listOf(null), call("activate", "uu", api = "RtcVendorHostApi"))
        assertEquals(listOf(null), call("initialize", signaling.proxy))
        assertEquals(listOf(null), call("joinChannel", JoinChannelRequest2(SignalingServer.token("room1", userId), "room1", userId, true)))
        waitUntil("JOIN") { signaling.sent("JOIN") != null }
        signaling.signal("JOIN_OK", null, joinOk)
        // The media graph, prepared before the socket opens, is ready before a peer can reach it.
        waitUntil("media graph") { (PresentationState.sharedState as RtcSession).engine!!.engine.mediaReady }
    }

    /** User 22 joins and, his id sorting first, offers; the app answers and gets his candidate. */
    private fun peerCalls() {
        signaling.signal("JOIN", "22", JSONObject().put("userId", "22").put("audioEnabled", false).put("videoEnabled", false))
        val offer = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\n"
        signaling.signal("OFFER", "22", JSONObject().put("sdp", offer).put("sdpType", "offer"))
        waitUntil("ANSWER") { signaling.sent("ANSWER") != null }
        signaling.signal("ICE", "22", JSONObject().put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0))
    }

    /** Interactive call core: JOIN on the socket, the server's ICE servers reach the peer, an OFFER gets an ANSWER. */
    @Test
    fun joinIsAnsweredAndAnOfferGetsAnAnswer() {
        val turn = JSONObject().put("urls", org.json.JSONArray().put("turn:127.0.0.1:3478")).put("username", "u1").put("credential", "c1")
        join(JSONObject().put("iceServers", org.json.JSONArray().put(JSONObject().put("urls", "stun:127.0.0.1:3478")).put(turn)))
        peerCalls()
        val answer = signaling.sent("ANSWER")!!
        assertEquals("22", answer.getString("to"))
        assertTrue(answer.getJSONObject("payload").getString("sdp").contains("m=video"))
        val core = (PresentationState.sharedState as RtcSession).engine!!.engine.mediaBackend!!
        assertEquals(listOf(listOf("stun:127.0.0.1:3478"), listOf("turn:127.0.0.1:3478")), core.mergedIceServers.map { it.urls })
        assertEquals("u1", core.mergedIceServers[1].username)
        assertEquals("c1", core.mergedIceServers[1].password)
    }

    /** One-to-one call: of the two users, the one whose id sorts first makes the offer, here the caller. */
    @Test
    fun theUserWhoseIdSortsFirstOffers() {
        join(userId = "11")
        signaling.signal("JOIN", "22", JSONObject().put("userId", "22"))
        waitUntil("OFFER") { signaling.sent("OFFER") != null }
        assertEquals("22", signaling.sent("OFFER")!!.getString("to"))
    }

    /** UU call: join, the remote user's join, media and leave reach Dart, his view is bound once subscribed, leave. */
    @Test
    fun callEventsReachDartAndTheRemoteViewIsBound() {
        val events = uuEvents()
        join()
        peerCalls()
        waitUntil("join success") { events.any { it.first == "onJoinChannelSuccess" } }
        val success = events.first { it.first == "onJoinChannelSuccess" }.second as JoinChannelSuccessEvent2
        assertEquals("room1" to "33", success.channel to success.userId)
        assertEquals(listOf("connecting", "connected"),
            events.filter { it.first == "onConnectionStateChanged" }.map { (it.second as RtcConnectionStateChangedEvent).state })
        assertEquals("22", (events.first { it.first == "onUserJoined" }.second as UuUserEvent).userId)

        signaling.signal("CONTROL", "22", JSONObject().put("audio", true).put("video", true))
        waitUntil("media state") { events.any { it.first == "onRemoteVideoStateChanged" } }
        fun states(method: String) = events.filter { it.first == method }.map { it.second as UuRemoteMediaStateChangedEvent }.map { it.userId to it.state }
        assertEquals(listOf("22" to "stopped", "22" to "loading"), states("onRemoteAudioStateChanged"))
        assertEquals(listOf("22" to "loading"), states("onRemoteVideoStateChanged"))

        // The call screen hands user 22's view to the active backend; it is bound once subscribed.
        val view = TextureView(controller.get())
        PresentationState.sharedState!!.setRemoteView(22, view)
        assertNull(view.surfaceTextureListener)
        assertEquals(listOf(null), call("subscribeRemoteVideo", 22L))
        waitUntil("view bound") { view.surfaceTextureListener != null }

        signaling.signal("LEAVE", "22", JSONObject().put("reason", "client_leave"))
        waitUntil("user left") { events.any { it.first == "onUserLeft" } }
        val left = events.first { it.first == "onUserLeft" }.second as UuUserLeftEvent
        assertEquals("22" to "1", left.userId to left.reason)

        assertEquals(listOf(null), call("leaveChannel"))
        waitUntil("LEAVE") { signaling.sent("LEAVE") != null }
        assertTrue(events.none { it.first == "onError" || it.first == "onJoinChannelRejected" })
    }
}

package com.dorbevex.im.im_app

import android.Manifest
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Base64
import app.channel2.JoinChannelRequest2
import app.channel2.RtcHostApi
import app.rtc3.NetworkStateManager
import font.fallback.AppPrefs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MessageCodec
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import qoe.QoeNetworkMonitor
import qoe.QoeNetworkState
import qoe.QoeRuntime2
import qoe.QoeSdk

/**
 * QoE of the UU call, through MainActivity's engine as the Dart side drives it: a local server
 * plays the proxy (SDK config, node-ip), the signaling socket and the QoE ingest node the proxy
 * names.
 */
@RunWith(RobolectricTestRunner::class)
class GroupCallQoeTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var engine: FlutterEngine
    private val codec: MessageCodec<Any?> = RtcHostApi.getCodec()
    private val server = MockWebServer()
    private val uploads = CopyOnWriteArrayList<String>()
    private val received = CopyOnWriteArrayList<JSONObject>()
    @Volatile private var socket: WebSocket? = null
    @Volatile private var closed = false

    /** The SDK config the proxy serves: QoE samples once a second. */
    private val sdkConfig = JSONObject().put("version", 1).put("qoeSample", JSONObject()
        .put("qoe_sample_interval_ms", 1000)
        .put("qualityPolicy", JSONObject().put("version", "p1").put("thresholds", JSONObject())))

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
                "/live/sdk/config" -> MockResponse().setBody(sdkConfig.toString())
                // The QoE query names no vhost; its node is this server's ingest path.
                "/live/sdk/node-ip" -> MockResponse().setBody(
                    if (request.getHeader("vhost") == null) """{"ip":"http://127.0.0.1:${server.port}/qoe"}"""
                    else """{"ip":"127.0.0.1:${server.port}","node_source":"zlm"}""")
                "/qoe" -> { uploads += request.body.readUtf8(); MockResponse().setBody("{}") }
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
        // Each test is a fresh process: no QoE runtime, node or network monitor yet.
        QoeRuntime2.engine = null
        QoeRuntime2.initialized = false
        synchronized(QoeSdk.lock) {
            QoeSdk.pendingNode = null
            QoeSdk.resolvedNode = null
            QoeSdk.proxyAddress = null
        }
        QoeNetworkMonitor.started.set(false)
        QoeNetworkMonitor.state.set(QoeNetworkState(false))
        NetworkStateManager.instance = null
        // A normal permission of the manifest, granted at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        AppPrefs.appSharedPrefs = null
        AppPrefs.flutterSharedPrefs = null
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        engine = controller.get().flutterEngine!!
    }

    /** Releases the call (dispose), so no lease, socket or thread of it outlives the test. */
    @After
    fun tearDown() {
        call("dispose")
        if (socket != null) waitUntil("socket closed") { closed }
        controller.pause().stop().destroy()
        QoeRuntime2.engine?.release()
        server.shutdown()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; uploads $uploads" }
            idle()
            Thread.sleep(20)
        }
    }

    private fun call(method: String, vararg args: Any?): List<*> {
        var reply: List<*>? = null
        engine.dartExecutor.handlePlatformMessage(
            "dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.$method", codec.encodeMessage(args.toList()),
        ) { reply = codec.decodeMessage(it) as List<*> }
        idle()
        return reply!!
    }

    private fun token(channel: String, userId: String): String {
        val expires = System.currentTimeMillis() / 1000 + 3600
        val text = "vh1|$channel|$userId|$expires|interactive|${"ab".repeat(32)}"
        return Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
    }

    private fun signal(type: String, from: String?, payload: JSONObject) {
        val message = JSONObject().put("type", type).put("payload", payload)
        if (from != null) message.put("from", from)
        socket!!.send(message.toString())
    }

    /** Joins a UU call through the engine once the proxy is set, as the Dart side does. */
    private fun joinCall(): String {
        val proxy = "http://127.0.0.1:${server.port}"
        assertEquals(listOf(null), call("initialize", proxy))
        call("joinChannel", JoinChannelRequest2(token("room1", "11"), "room1", "11", true))
        return proxy
    }

    /** The system reports [network] to every registered network callback, with [capabilities]. */
    private fun reportNetwork(network: Network, capabilities: NetworkCapabilities?) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        for (callback in shadowOf(manager).networkCallbacks) {
            if (capabilities == null) callback.onLost(network) else {
                callback.onAvailable(network)
                callback.onCapabilitiesChanged(network, capabilities)
            }
        }
    }

    private fun wifi(): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    @Test
    fun aCallResolvesTheQoeNodeOfTheProxyAndUploadsItsEventsOnceTheNetworkIsUp() {
        val proxy = joinCall()
        waitUntil("the QoE node") { QoeSdk.resolvedNode != null }
        assertEquals("$proxy/qoe", QoeSdk.resolvedNode)
        Thread.sleep(2500)
        assertTrue("nothing is sent while no network is known", uploads.isEmpty())
        reportNetwork(ShadowNetwork.newInstance(7), wifi())
        waitUntil("a QoE upload") { uploads.isNotEmpty() }
        assertTrue(uploads.first(), uploads.first().contains("JOIN_START"))
        assertTrue(uploads.first(), uploads.first().contains("room1"))
    }

    @Test
    fun aNetworkChangeDuringTheCallIsReportedToQoe() {
        joinCall()
        waitUntil("the QoE node") { QoeSdk.resolvedNode != null }
        val network = ShadowNetwork.newInstance(8)
        reportNetwork(network, wifi())
        reportNetwork(network, null)
        reportNetwork(ShadowNetwork.newInstance(9), wifi())
        waitUntil("the network change upload") { uploads.any { it.contains("NETWORK_CHANGE") } }
    }

    @Test
    fun aConnectedCallReportsItsJoinAndSamplesItsStats() {
        joinCall()
        reportNetwork(ShadowNetwork.newInstance(10), wifi())
        waitUntil("JOIN") { received.any { it.optString("type") == "JOIN" } }
        signal("JOIN_OK", null, JSONObject())
        signal("JOIN", "22", JSONObject().put("userId", "22"))
        val offer = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\n"
        signal("OFFER", "22", JSONObject().put("sdp", offer).put("sdpType", "offer"))
        waitUntil("ANSWER") { received.any { it.optString("type") == "ANSWER" } }
        signal("ICE", "22", JSONObject().put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0))
        waitUntil("JOIN_SUCCESS") { uploads.any { it.contains("JOIN_SUCCESS") } }
        // The stats window closes on the device clock, which moves on as the call runs.
        waitUntil("a period report") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            uploads.any { it.contains("PERIOD_REPORT") }
        }
    }

    /** Disposing of the call ends its QoE session (USER_STOP) and gives up the call's network watcher. */
    @Test
    fun disposingOfTheCallEndsItsQoeSessionAndDetachesItsNetworkWatcher() {
        joinCall()
        reportNetwork(ShadowNetwork.newInstance(11), wifi())
        waitUntil("a QoE upload") { uploads.any { it.contains("JOIN_START") } }
        val watchers = NetworkStateManager.getInstance().listeners
        assertTrue(watchers.isNotEmpty())
        assertEquals(listOf(null), call("dispose"))
        waitUntil("SESSION_END") { uploads.any { it.contains("SESSION_END") && it.contains("USER_STOP") } }
        assertTrue(watchers.toString(), watchers.isEmpty())
    }
}

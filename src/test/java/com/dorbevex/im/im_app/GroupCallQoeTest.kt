package com.dorbevex.im.im_app

import android.Manifest
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import app.channel2.JoinChannelRequest2
import app.call.ui.PresentationState
import app.channel2.RtcHostApi
import app.rtc5.RtcSession
import app.rtc3.NetworkStateManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MessageCodec
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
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
    private val uploads = CopyOnWriteArrayList<String>()

    /** The SDK config the proxy serves: QoE samples once a second. */
    private val sdkConfig = JSONObject().put("version", 1).put("qoeSample", JSONObject()
        .put("qoe_sample_interval_ms", 1000)
        .put("qualityPolicy", JSONObject().put("version", "p1").put("thresholds", JSONObject())))

    private val signaling = SignalingServer { request ->
        when (request.requestUrl!!.encodedPath) {
            "/live/sdk/config" -> MockResponse().setBody(sdkConfig.toString())
            // The QoE query names no vhost; its node is this server's ingest path.
            "/live/sdk/node-ip" -> if (request.getHeader("vhost") == null) MockResponse().setBody("""{"ip":"http://127.0.0.1:${request.requestUrl!!.port}/qoe"}""") else null
            "/qoe" -> { uploads += request.body.readUtf8(); MockResponse().setBody("{}") }
            else -> null
        }
    }

    @Before
    fun setUp() {
        signaling.start()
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
        controller = startMainActivity()
        engine = controller.get().flutterEngine!!
    }

    /** Releases the call (dispose), so no lease, socket or thread of it outlives the test. */
    @After
    fun tearDown() {
        call("dispose")
        if (signaling.socket != null) waitUntil("socket closed") { signaling.closed }
        controller.pause().stop().destroy()
        QoeRuntime2.engine?.release()
        signaling.server.shutdown()
    }

    private fun waitUntil(what: String, done: () -> Boolean) =
        SignalingServer.waitUntil(what, 15_000, { "uploads $uploads" }, done)

    private fun call(method: String, vararg args: Any?): List<*> =
        DartSide(engine).pigeon("dev.flutter.pigeon.rtc_sdk.UuRtcHostApi.$method", codec, args.toList()) as List<*>

    /** Joins a UU call through the engine, with the UU backend active and the proxy set, as the Dart side does. */
    private fun joinCall(): String {
        val proxy = signaling.proxy
        assertEquals(listOf(null), DartSide(engine).pigeon("dev.flutter.pigeon.rtc_sdk.RtcVendorHostApi.activate", codec, listOf("uu")))
        assertEquals(listOf(null), call("initialize", proxy))
        call("joinChannel", JoinChannelRequest2(SignalingServer.token("room1", "33"), "room1", "33", true))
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
        waitUntil("JOIN") { signaling.sent("JOIN") != null }
        signaling.signal("JOIN_OK", null, JSONObject())
        // The media graph, prepared before the socket opens, is ready before a peer can reach it.
        waitUntil("media graph") { (PresentationState.sharedState as RtcSession).engine!!.engine.mediaReady }
        signaling.signal("JOIN", "22", JSONObject().put("userId", "22"))
        val offer = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\n"
        signaling.signal("OFFER", "22", JSONObject().put("sdp", offer).put("sdpType", "offer"))
        waitUntil("ANSWER") { signaling.sent("ANSWER") != null }
        signaling.signal("ICE", "22", JSONObject().put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0))
        waitUntil("JOIN_SUCCESS") { uploads.any { it.contains("JOIN_SUCCESS") } }
        // The stats window closes on the device clock, which moves on as the call runs.
        waitUntil("a period report") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            uploads.any { it.contains("PERIOD_REPORT") }
        }
        // The report carries the call's state as the session set it.
        val report = uploads.first { it.contains("PERIOD_REPORT") }
        assertTrue(report, report.contains("\"connectionState\":\"CONNECTED\"") && report.contains("\"callState\":\"CONNECTED\""))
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

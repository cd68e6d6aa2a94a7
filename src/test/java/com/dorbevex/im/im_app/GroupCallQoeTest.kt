package com.dorbevex.im.im_app

import android.os.Looper
import android.util.Base64
import app.channel2.JoinChannelRequest2
import app.channel2.RtcHostApi
import com.sun.net.httpserver.HttpServer
import font.fallback.AppPrefs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MessageCodec
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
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
import android.Manifest
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import app.rtc3.NetworkStateManager
import qoe.QoeNetworkMonitor
import qoe.QoeNetworkState
import qoe.QoeRuntime2
import qoe.QoeSdk

/**
 * QoE of the UU call, through MainActivity's engine as the Dart side drives it: a local server
 * plays the proxy (node-ip) and the QoE ingest node it names.
 */
@RunWith(RobolectricTestRunner::class)
class GroupCallQoeTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var engine: FlutterEngine
    private val codec: MessageCodec<Any?> = RtcHostApi.getCodec()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val nodeQueries = CopyOnWriteArrayList<String>()
    private val uploads = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = when {
                path == "/live/sdk/node-ip" -> {
                    nodeQueries += exchange.requestHeaders.getFirst("media_type")
                    // The QoE query names no vhost; its node is this server's ingest path.
                    if (exchange.requestHeaders.getFirst("vhost") == null) """{"ip":"http://127.0.0.1:${server.address.port}/qoe"}"""
                    else """{"ip":"127.0.0.1:${server.address.port}","node_source":"zlm"}"""
                }
                path == "/qoe" && exchange.requestMethod == "POST" -> { uploads += body; "{}" }
                else -> null
            }
            val bytes = (reply ?: "").toByteArray()
            exchange.sendResponseHeaders(if (reply == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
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

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        QoeRuntime2.engine?.release()
        server.stop(0)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; node queries $nodeQueries" }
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

    /** Joins a UU call through the engine once the proxy is set, as the Dart side does. */
    private fun joinCall(): String {
        val proxy = "http://127.0.0.1:${server.address.port}"
        assertEquals(listOf(null), call("initialize", proxy))
        call("joinChannel", JoinChannelRequest2(token("room1", "alice"), "room1", "alice", true))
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
        val events = uploads.joinToString("")
        assertTrue(events, events.contains("WIFI"))
    }
}

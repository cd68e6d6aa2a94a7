/*
 * Robolectric tests of three teardown paths. The first builds a WhipClient by hand on a real
 * PeerConnectionFactory, marks it as publishing, runs SdpFailureReporter, and checks that only
 * publishing is torn down. The second releases an RtcSession by posting SessionTask3 to the main
 * looper. The third starts a local HttpServer that answers 503 and then 200, feeds one event to
 * QoeRuntime2, and waits for the batch to be uploaded.
 */
package app.rtc3

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnectionFactory
import org.robolectric.shadows.ShadowNetwork
import qoe.NetworkStateCallback
import qoe.QoeConfig
import qoe.QoeRecord
import qoe.QoeRuntime2
import qoe.ReportType
import qoe.SessionType

/** WHIP stop, RTC session release and QoE upload, through the code that runs them. */
@RunWith(RobolectricTestRunner::class)
class RtcRestoreTest {

    private fun streamConfig() = StreamConfig(
        640, 360, 15, 2, 800_000, 64_000, 48_000, 1, false, 3, 1000L, Orientation.PORTRAIT, "front",
        host = "127.0.0.1", appName = "live", streamName = "s", streamKey = null, publishUrl = null,
        isAudioOnly = false, minVideoBitrateKbps = 300, maxVideoBitrateKbps = 900, xorKeyHex = null,
    )

    @Test
    fun sdpFailureStopsPublishingButKeepsThePreview() {
        val client = WhipClient(RuntimeEnvironment.getApplication(), CoroutineScope(Dispatchers.Unconfined), null, null, streamConfig())
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        client.peerFactory = factory
        client.videoSource = factory.createVideoSource(false)
        client.videoTrack = factory.createVideoTrack("v", client.videoSource)
        client.configureAudio()
        // The reporter gets the generation the client now holds, and the assertions rely on it
        // acting on this live session.
        val session = client.sessionGeneration.incrementAndGet()
        // The non-null assertion fails the test right here if the factory cannot create a
        // connection.
        client.activeHolder = PeerConnectionHolder(client.createPeerConnection(session, 5L)!!, 1L)
        client.publishing = true
        client.publishStartTime = 5L
        val states = CopyOnWriteArrayList<ConnectionState>()
        // A thread-safe list, because the listener may be called off the test thread.
        client.stateListener = { state, _, _ -> states += state }

        // runBlocking provides the CoroutineScope that invoke takes as its argument, and the
        // client's Unconfined scope starts launched work on the calling thread.
        runBlocking { SdpFailureReporter(client, session, 5L, "sdp failed", "initial_publish", "sdp_x", "X").invoke(this) }
        // Runs everything posted to the main looper so the assertions see the finished teardown.
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one state change is expected, not a Failed followed by a later state.
        assertEquals(listOf(ConnectionState.Failed), states)
        assertFalse(client.publishing)
        assertTrue(client.stopped)
        assertEquals(0L, client.publishStartTime)
        assertNull(client.connection)
        // The connection must be closed exactly once, not zero times or twice.
        assertEquals(1, client.connectionCloses.get())
        assertNull(client.audioTrack)
        assertNull(client.audioSource)
        // The preview's track and source stay.
        assertNotNull(client.videoTrack)
        assertNotNull(client.videoSource)
    }

    @Test
    fun releaseDropsTheVideoSourceListenersAndClosesTheEngine() {
        val session = RtcSession(RuntimeEnvironment.getApplication(), SessionConfig2("vhost"))
        val manager = session.engine.videoSourceController
        assertNotNull(manager.listener)

        // Nothing runs until the looper is idled, because the task is only posted to the main
        // thread.
        session.runOnMainThread(SessionTask3(session, 5))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(ConnectionState2.RELEASED, session.state)
        assertTrue(manager.closed)
        assertNull(manager.listener)
        assertNull(manager.callback)
        assertFalse(manager.started)
        assertTrue(session.engine.disposed)
    }

    @Test
    fun qoeBatchIsRetriedAfterAServerErrorThenUploadedOnce() {
        val bodies = CopyOnWriteArrayList<String>()
        // Port 0 lets the OS choose a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/qoe") { exchange ->
            bodies += exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // The first request gets 503 with Retry-After of one second, and every later one gets
            // 200, so a single upload needs exactly one retry.
            val status = if (bodies.size == 1) 503 else 200
            if (status == 503) exchange.responseHeaders.add("Retry-After", "1")
            val reply = (if (status == 200) "{}" else """{"message":"busy"}""").toByteArray()
            exchange.sendResponseHeaders(status, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/qoe"
            QoeRuntime2.initialize(RuntimeEnvironment.getApplication(), QoeConfig(uploadUrl = url, uploadIntervalMs = 60_000L))
            val runtime = QoeRuntime2.engine!!
            // The system tells the monitor's callback that a network is up.
            NetworkStateCallback().onAvailable(ShadowNetwork.newInstance(1))
            runtime.onEvent(QoeRecord(ReportType.SESSION_START, "s1", 1, System.currentTimeMillis(), SessionType.RTC_CALL, null, emptyMap(), true))
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            // Polls every 20 ms for up to ten seconds, which leaves room for the one-second
            // Retry-After.
            while (runtime.stats.batchesUploaded.get() < 1L && System.nanoTime() < deadline) Thread.sleep(20)
            assertEquals(1L, runtime.stats.batchesUploaded.get())
            assertEquals(2, bodies.size)
            // Equal bodies mean the retry resent the same batch rather than building a new one.
            assertEquals(bodies[0], bodies[1])
            assertTrue(bodies[0].contains("s1"))
        } finally {
            // Runs even if an assertion fails, so the runtime and server do not outlive the test;
            // the safe call covers initialize having failed.
            QoeRuntime2.engine?.release()
            server.stop(0)
        }
    }
}

/*
 * Handles an SDP negotiation failure on a publishing session through two suspend callbacks, one
 * recoverable and one fatal. Both return at once if sessionId is no longer the active session.
 * Both emit a state event with the same error extras, which differ only in the recoverable flag.
 * The retry path reports Reconnecting, resets the transport and schedules a retry for the same
 * epoch. The failure path reports Failed and tears down publishing while leaving the preview
 * running.
 */
package app.rtc3

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack

/** SDP negotiation failed while publishing: report a recoverable error and schedule a retry. */
class SdpRetryReporter(private val client: WhipClient, private val sessionId: Long, private val epoch: Long, private val callId: String, private val roomId: String, private val errorCode: String, private val transportDetail: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Callbacks that arrive after a newer session has started are ignored.
        if (!client.isActiveSession(sessionId)) return
        // If publishing was stopped in the meantime, no Reconnecting event or retry is produced.
        if (client.stopped || !client.publishing) return
        // Locale.US keeps nativeErrorName the same on every device locale; a Turkish locale, for
        // example, would map i to a dotted capital.
        val epicEvent = client.buildEventExtras(client.dedupKey, roomId) + mapOf(
                "errorCode" to errorCode,
                "phase" to "SDP_NEGOTIATION",
                "recoverable" to true,
                "classificationSource" to "LIBWEBRTC_CALLBACK",
                "transportDetailCode" to transportDetail,
                "nativeErrorDomain" to "LIBWEBRTC",
                "nativeErrorName" to errorCode.uppercase(Locale.US)
        )
        client.emitStateForSession(sessionId, epoch, PublishState.Reconnecting, callId, epicEvent)
        client.resetTransport()
        // The Reconnecting event goes out before the transport reset and the retry.
        client.scheduleRetryWithEpoch(epoch)
    }

}

/** SDP negotiation failed: report a non-recoverable error and stop publishing while keeping the preview. */
class SdpFailureReporter(private val client: WhipClient, private val sessionId: Long, private val epoch: Long, private val callId: String, private val roomId: String, private val errorCode: String, private val transportDetail: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        if (!client.isActiveSession(sessionId)) return
        val epicEvent = client.buildEventExtras(client.dedupKey, roomId) + mapOf(
            "errorCode" to errorCode,
            "phase" to "SDP_NEGOTIATION",
            "recoverable" to false,
            "classificationSource" to "LIBWEBRTC_CALLBACK",
            "transportDetailCode" to transportDetail,
            "nativeErrorDomain" to "LIBWEBRTC",
            "nativeErrorName" to errorCode.uppercase(Locale.US)
        )
        client.emitStateForSession(sessionId, epoch, PublishState.Failed, callId, epicEvent)
        // The check is repeated after the emit so the teardown below runs only while this session
        // is still the active one.
        if (!client.isActiveSession(sessionId)) return
        client.audioBackend?.setActive(false)
        WhipHelper.log("WhipClient", "Stopping publishing but keeping preview")
        try {
            client.publishGeneration.incrementAndGet()
            client.publishStartMs = 0L
            client.lastStatsMs = 0L
            client.resourceUrl = ""
            // Setting stopped and clearing publishing makes a later SdpRetryReporter for this
            // client return early.
            client.stopped = true
            client.publishing = false
            client.pendingRestart = null
            client.cancelStatsJob()
            client.cancelIceTimeout()
            client.cancelReconnectJob()
            client.cancelKeepAlive()
            client.resetMediaState(true)
            client.localDescription = null
            client.remoteDescription = null
            client.releaseVideoTrack()
            client.releaseCaptureSource()
            // Track and source are swapped out under audioLock and disposed later on releaseScope,
            // so disposal never runs while that lock is held.
            val track: AudioTrack?
            val source: AudioSource?
            synchronized(client.audioLock) {
                track = client.audioTrack
                source = client.audioSource
                client.audioTrack = null
                client.audioSource = null
            }
            // Taking the connection and nulling it in one locked step means only one caller gets a
            // non-null connection to close.
            val connection = synchronized(client.connectionLock) {
                val current = client.connection
                client.connection = null
                current
            }
            if (connection != null) {
                // The counter rises once for each close handed to releaseScope.
                client.connectionCloses.incrementAndGet()
                client.releaseScope.launch { client.closeConnection(connection) }
            }
            client.releaseScope.launch {
                track?.dispose()
                source?.dispose()
            }
            WhipHelper.log("WhipClient", "Publishing stopped, preview maintained")
        } catch (e: Exception) {
            WhipHelper.logError("WhipClient", "Error during stopPublishingKeepPreview", e)
        }
    }
}

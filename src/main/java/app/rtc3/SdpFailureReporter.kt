package app.rtc3

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack

/** SDP negotiation failed while publishing: report a recoverable error and schedule a retry. */
class SdpRetryReporter(private val client: WhipClient, private val sessionId: Long, private val epoch: Long, private val callId: String, private val roomId: String, private val errorCode: String, private val transportDetail: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // A stale session, or a client that has already stopped publishing, gets neither the event
        // nor a retry.
        if (!client.isActiveSession(sessionId)) return
        if (client.stopped || !client.publishing) return
        val epicEvent = client.buildEventExtras(client.scheduleCount, roomId) + mapOf(
                "errorCode" to errorCode,
                "phase" to "SDP_NEGOTIATION",
                "recoverable" to true,
                "classificationSource" to "LIBWEBRTC_CALLBACK",
                "transportDetailCode" to transportDetail,
                "nativeErrorDomain" to "LIBWEBRTC",
                "nativeErrorName" to errorCode.uppercase(Locale.US)
        )
        // The Reconnecting state is sent before the transport is reset. The retry is scheduled for
        // the same epoch as the event.
        client.emitStateForSession(sessionId, epoch, ConnectionState.Reconnecting, callId, epicEvent)
        client.resetTransport()
        client.scheduleRetryJob(epoch)
    }

}

/** SDP negotiation failed: report a non-recoverable error and stop publishing while keeping the preview. */
class SdpFailureReporter(private val client: WhipClient, private val sessionId: Long, private val epoch: Long, private val callId: String, private val roomId: String, private val errorCode: String, private val transportDetail: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        if (!client.isActiveSession(sessionId)) return
        val epicEvent = client.buildEventExtras(client.scheduleCount, roomId) + mapOf(
            "errorCode" to errorCode,
            "phase" to "SDP_NEGOTIATION",
            "recoverable" to false,
            "classificationSource" to "LIBWEBRTC_CALLBACK",
            "transportDetailCode" to transportDetail,
            "nativeErrorDomain" to "LIBWEBRTC",
            "nativeErrorName" to errorCode.uppercase(Locale.US)
        )
        client.emitStateForSession(sessionId, epoch, ConnectionState.Failed, callId, epicEvent)
        // The session is checked again after the Failed state is sent. If it is no longer active,
        // nothing is torn down.
        if (!client.isActiveSession(sessionId)) return
        WhipHelper.logInfo("WhipClient", "Stopping publishing but keeping preview")
        try {
            client.stopPublishingKeepPreview()
            WhipHelper.logInfo("WhipClient", "Publishing stopped, preview maintained")
        } catch (e: Exception) {
            WhipHelper.logError("WhipClient", "Error during stopPublishingKeepPreview", e)
        }
    }
}

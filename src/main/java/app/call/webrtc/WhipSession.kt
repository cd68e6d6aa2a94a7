package app.call.webrtc

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import app.rtc3.HttpRoute
import app.rtc3.runIceConnectTimeout
import rtc.Logger
import app.rtc3.WhipClient

/**
 * One type serves two roles: a rate-driven clock (first constructor) and an SDP observer for a
 * WhipClient (second), with the fields reused per role.
 */
class WhipSession : i3.t0_2, SdpObserver {

    val owner: Any
    var parameters: Any?
    var basePositionMs: Long = 0
    var startTime: Long = 0
    var isPlaying: Boolean = false

    constructor(clock: e3.d0_2) {
        owner = clock
        parameters = b3.m0_2.d
    }

    constructor(
        client: WhipClient,
        basePositionMs: Long,
        startTime: Long,
        route: HttpRoute,
        isPlaying: Boolean
    ) {
        owner = client
        this.basePositionMs = basePositionMs
        this.startTime = startTime
        parameters = route
        this.isPlaying = isPlaying
    }

    fun setPosition(positionMs: Long) {
        basePositionMs = positionMs
        // Restarting from now keeps d() equal to the new position at this instant.
        if (isPlaying) {
            startTime = SystemClock.elapsedRealtime()
        }
    }

    fun start() {
        // A second start() keeps startTime, so elapsed time is not lost.
        if (!isPlaying) {
            startTime = SystemClock.elapsedRealtime()
            isPlaying = true
        }
    }

    override fun d(): Long {
        val base = basePositionMs
        if (isPlaying) {
            val elapsed = SystemClock.elapsedRealtime() - startTime
            val rate = parameters as b3.m0_2
            // Rate 1 passes elapsed time through N; otherwise it is scaled by c, e.g. 2000 ms at c
            // 0.5 adds 1000.
            return (if (rate.a == 1.0f) e3.i0_2.N(elapsed) else elapsed * rate.c) + base
        }
        return base
    }

    override fun m(rate: b3.m0_2) {
        if (isPlaying) {
            // Time run at the old rate is folded into the base first, so the position does not
            // jump.
            setPosition(d())
        }
        parameters = rate
    }

    override fun s(): b3.m0_2 {
        return parameters as b3.m0_2
    }

    override fun onCreateSuccess(sdp: SessionDescription?) {
    }

    override fun onSetSuccess() {
        // Callbacks whose generation, held in basePositionMs, is no longer active are ignored.
        if (!(owner as WhipClient).isActiveSession(basePositionMs)) return
        Logger.info("WhipClient", "WHIP session established")
        val client = owner as WhipClient
        val generation = basePositionMs
        val started = startTime
        val url = (parameters as HttpRoute).url
        if (url != null && !url.isBlank()) {
            // Any earlier timeout job is cancelled before the new one replaces it.
            client.cancelTimeoutJob()
            val job = client.scope.launch(Dispatchers.IO) { client.runIceConnectTimeout(this, generation, started) }
            job.invokeOnCompletion { if (client.iceConnectTimeoutJob === job) client.iceConnectTimeoutJob = null }
            client.iceConnectTimeoutJob = job
        }
        val currentClient = owner as WhipClient
        try {
            val handle = currentClient.activeHolder
            var localDescription: SessionDescription? = null
            var remoteDescription: SessionDescription? = null
            // Descriptions are read only while the handle is acquired and not disposed; release
            // always runs.
            if (handle != null && handle.acquire()) {
                try {
                    if (!handle.disposed) {
                        val peerConnection = handle.connection
                        localDescription = peerConnection.localDescription
                        remoteDescription = peerConnection.remoteDescription
                    }
                } finally {
                    handle.release()
                }
            }
            if (localDescription != null) {
                Logger.info(
                    "WhipClient",
                    "Local video codec: " + WhipClient.extractVideoCodec(localDescription.description)
                )
            }
            if (remoteDescription != null) {
                Logger.info(
                    "WhipClient",
                    "Remote video codec: " + WhipClient.extractVideoCodec(remoteDescription.description)
                )
            }
        } catch (e: Exception) {
            // Logging errors are caught so they never fail the SDP callback.
            Logger.error("WhipClient", "Error logging negotiated codec", e)
        }
    }

    override fun onCreateFailure(error: String?) {
        if (!(owner as WhipClient).isActiveSession(basePositionMs)) return
        Logger.warn("WhipClient", "Set remote create fail: $error")
    }

    override fun onSetFailure(error: String?) {
        (owner as WhipClient).reportSdpFailure(
            basePositionMs,
            startTime,
            isPlaying,
            "SET_REMOTE_DESCRIPTION",
            error
        )
    }
}

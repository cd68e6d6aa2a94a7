/*
 * Acts either as a media clock or as an SDP observer for a WHIP client, reusing the same fields in
 * each role. As a clock, the position is basePositionMs plus the time elapsed since startTime,
 * scaled by the playback parameters, while isPlaying is set. As an observer, basePositionMs holds
 * the session generation checked against the client, startTime and isPlaying are handed back on
 * failure, and parameters holds the HTTP route. The constructor used fixes the role, and calling
 * the other role's methods makes the casts throw.
 */
package app.call.webrtc

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import app.rtc3.HttpRoute
import app.rtc3.IceConnectTimeoutTask
import app.rtc3.WhipHelper
import rtc.WhipClient
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.util.Clock
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.MediaClock

class WhipSession : MediaClock, SdpObserver {

    val owner: Any
    /**
     * Holds PlaybackParameters in the clock role and an HttpRoute in the observer role.
     */
    var parameters: Any?
    var basePositionMs: Long = 0
    var startTime: Long = 0
    var isPlaying: Boolean = false

    constructor(clock: Clock) {
        owner = clock
        parameters = PlaybackParameters.DEFAULT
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
        // Resetting startTime while playing makes elapsed time count from the new position instead
        // of adding time that passed before it.
        if (isPlaying) {
            startTime = SystemClock.elapsedRealtime()
        }
    }

    fun start() {
        // A second start while playing does nothing, so the running elapsed time is not reset.
        if (!isPlaying) {
            startTime = SystemClock.elapsedRealtime()
            isPlaying = true
        }
    }

    override fun getPositionUs(): Long {
        val base = basePositionMs
        if (isPlaying) {
            val elapsed = SystemClock.elapsedRealtime() - startTime
            val rate = parameters as PlaybackParameters
            // At speed 1.0 the elapsed milliseconds become microseconds directly, so 1500 ms
            // elapsed adds 1500000 to basePositionMs; other speeds go through
            // getMediaTimeUsForPlayoutTimeMs.
            return (if (rate.speed == 1.0f) Util.msToUs(elapsed) else rate.getMediaTimeUsForPlayoutTimeMs(elapsed)) + base
        }
        return base
    }

    override fun setPlaybackParameters(rate: PlaybackParameters) {
        // The current position is fixed before the rate changes, so time already played keeps the
        // old speed and only later time uses the new one.
        if (isPlaying) {
            setPosition(getPositionUs())
        }
        parameters = rate
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        return parameters as PlaybackParameters
    }

    override fun onCreateSuccess(sdp: SessionDescription?) {
    }

    override fun onSetSuccess() {
        // Callbacks from a session whose generation is no longer active are ignored.
        if (!(owner as WhipClient).isActiveSession(basePositionMs)) return
        WhipHelper.logInfo("WhipClient", "WHIP session established")
        val client = owner as WhipClient
        val generation = basePositionMs
        val started = startTime
        val url = (parameters as HttpRoute).url
        // The ICE connect timeout is armed only when the route has a non-blank URL, and any
        // earlier timeout is cancelled first.
        if (url != null && !url.isBlank()) {
            client.cancelIceConnectTimeout()
            val job = client.scope.launch(Dispatchers.IO, block = IceConnectTimeoutTask(client, generation, started))
            // The handler clears the client field only if it still points at this job, so a newer
            // job stored later is kept.
            job.invokeOnCompletion { if (client.iceConnectTimeoutJob === job) client.iceConnectTimeoutJob = null }
            client.iceConnectTimeoutJob = job
        }
        val currentClient = owner as WhipClient
        // Exceptions raised while logging codecs are logged rather than thrown out of the
        // callback.
        try {
            val handle = currentClient.peerConnectionHandle
            var localDescription: SessionDescription? = null
            var remoteDescription: SessionDescription? = null
            // The handle is acquired before the descriptions are read and released in finally; if
            // it is unavailable or disposed, both descriptions stay null and nothing is logged.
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
                WhipHelper.logInfo(
                    "WhipClient",
                    "Local video codec: " + WhipClient.extractVideoCodec(localDescription.description)
                )
            }
            if (remoteDescription != null) {
                WhipHelper.logInfo(
                    "WhipClient",
                    "Remote video codec: " + WhipClient.extractVideoCodec(remoteDescription.description)
                )
            }
        } catch (e: Exception) {
            WhipHelper.logError("WhipClient", "Error logging negotiated codec", e)
        }
    }

    override fun onCreateFailure(error: String?) {
        if (!(owner as WhipClient).isActiveSession(basePositionMs)) return
        WhipHelper.logWarn("WhipClient", "Set remote create fail: $error")
    }

    /**
     * Unlike the other callbacks, this one has no active-session check here and passes the
     * generation, start time and flag to reportSdpFailure.
     */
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

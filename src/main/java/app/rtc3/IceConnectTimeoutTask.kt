/*
 * Runs a one-shot ICE connect watchdog, which IceConnectTimeoutTask wraps as a suspend block
 * taking a coroutine scope. After 15 seconds it checks that the client is still publishing the
 * same session. If neither the peer connection nor ICE has connected by then, it emits
 * Reconnecting for that attempt and hands off to the retry scheduler.
 */
package app.rtc3

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.webrtc.PeerConnection

internal suspend fun WhipClient.runIceConnectTimeout(
    scopeType: CoroutineScope,
    sessionId: Long,
    generation: Long
) {
    delay(15000L)
    if (!scopeType.isActive || stopped || !publishing) return
    // A newer session makes this timer stale, so it exits without emitting or scheduling anything.
    if (!isActiveSession(sessionId)) return
    // COMPLETED also counts as connected, because ICE can move from CONNECTED to COMPLETED before
    // the timer fires.
    val connected = pcState == PeerConnection.PeerConnectionState.CONNECTED ||
        iceState == PeerConnection.IceConnectionState.CONNECTED ||
        iceState == PeerConnection.IceConnectionState.COMPLETED
    if (connected) return
    WhipHelper.logWarn("WhipClient", "WHIP ICE connect timeout: pc=${pcState}, ice=${iceState}")
    recordStartTime()
    emitStateForAttempt(
        sessionId,
        generation,
        ConnectionState.Reconnecting,
        "ice connect timeout",
        buildEventExtras(scheduleCount, "ice_connect_timeout")
    )
    scheduleRetryJob(generation)
}

/** [runIceConnectTimeout] of [client] for session [sessionId] as a launchable block. */
class IceConnectTimeoutTask(
    private val client: WhipClient,
    private val sessionId: Long,
    private val generation: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = client.runIceConnectTimeout(scope, sessionId, generation)
}

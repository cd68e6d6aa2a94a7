/*
 * Delays 2500 ms, then starts the retry job early for the same generation if publishing continues
 * and the peer connection is still DISCONNECTED or FAILED.
 */
package app.rtc3

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.webrtc.PeerConnection

/** 断线宽限期协程：宽限期结束后仍处于断开状态则提前启动重连循环。 */
internal suspend fun disconnectGraceCoroutine(scope: CoroutineScope, client: WhipClient, generation: Long) {
    delay(2500L)
    // State may have changed during the delay, so the scope and client flags are checked again.
    if (!scope.isActive || client.stopped || !client.publishing) return
    val st = client.pcState
    if (st == PeerConnection.PeerConnectionState.DISCONNECTED ||
        st == PeerConnection.PeerConnectionState.FAILED) {
        WhipHelper.logVerbose("WhipClient", "Disconnected grace expired, start reconnect loop early")
        WhipClient.scheduleRetryJob(client, generation)
    }
}

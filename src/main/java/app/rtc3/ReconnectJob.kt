/*
 * Runs one scheduled WHEP reconnect attempt, reading and writing the given WhepClient's fields
 * directly. It first reports Connecting and waits the delay. It then gives up if the client's
 * reconnect deadline has passed, asks for an auth refresh if no play URL or config is kept, or
 * otherwise restarts playback from the saved source.
 */
package app.rtc3

import android.os.SystemClock
import kotlinx.coroutines.delay

internal class ReconnectJob(
    private val client: WhepClient,
    private val timeoutMs: Long?,
    private val attempt: Int,
    private val reason: String,
    private val delayMs: Long
) {
    suspend fun execute() {
        with(client) {
            isReconnecting = true
            val message = if (timeoutMs == null) {
                "重连#$attempt: $reason"
            } else {
                "重连#$attempt（剩余${timeoutMs}ms）: $reason"
            }
            reportState(
                PlayerState.SCPlayerStateConnecting,
                message,
                buildReconnectStats() + ("reconnect_attempt" to attempt)
            )

            if (delayMs > 0L) {
                delay(delayMs)
            }
            // The client may have been stopped during the delay, and this check keeps a stopped
            // client from restarting.
            if (stopped) return
            // A deadline of 0 or less means there is no limit. Once it has passed, the client is
            // marked terminal and reconnection is disabled before stopping, so no later job
            // retries.
            if (reconnectDeadlineMs > 0L && SystemClock.elapsedRealtime() > reconnectDeadlineMs) {
                terminal = true
                reconnectEnabled = false
                cancelBackoff()
                reportState(
                    PlayerState.SCPlayerStateFailed,
                    "reconnect timeout",
                    buildReconnectStats()
                )
                stop(stopState = false, reason = "reconnect timeout", null)
                return
            }

            // maxOf keeps the counter from going backwards if an older, lower-numbered job runs
            // late.
            reconnectAttempt = maxOf(reconnectAttempt, attempt)
            WhipHelper.logInfo("WhepClient", "WHEP reconnect attempt $reconnectAttempt (reason=$reason)")
            val source = playUrl?.let { url ->
                playConfig?.let { config -> WhepReconnectSource(url, config) }
            }
            if (source == null) {
                WhepClient.reportAuthRefreshRequired(this)
                return
            }
            startPlayback(source.url, source.config, isReconnect = true)
        }
    }

}

package app.rtc3

import kotlinx.coroutines.delay

class NoFirstFrameCheck(
    private val client: WhipClient,
    private val sessionId: Int,
    private val maxWaitMs: Long,
    private val sessionTag: String,
) {
    // Falls back to Camera1 if the session is still current and no first frame arrived after the timeout.
    suspend fun run() {
        // The wait uses connectTimeoutMs, not maxWaitMs.
        delay(client.connectTimeoutMs)
        // A stale check exits here: sessionId must still equal captureRestartCount, so any later
        // capture restart cancels this fallback.
        if (sessionId != this.client.captureRestartCount || this.client.captureFrozen || this.client.resetEpoch >= maxWaitMs || !this.client.isActive()) return
        if (!this.client.isFallbackAllowed()) return
        // Skipped when Camera2 fallback is already set or capture has stopped.
        if (!this.client.camera2Fallback && this.client.captureActive) {
            WhipHelper.logInfo("WhipClient", "No first frame within ${this.client.connectTimeoutMs}ms, fallback to Camera1")
            this.client.requestCamera2Fallback("no_first_frame:" + sessionTag)
            this.client.restartCapture("no_first_frame")
        }
    }
}

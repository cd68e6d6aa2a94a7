/*
 * Runs as a coroutine that pushes black frames into a WhipClient session about every 100 ms until
 * a stop condition holds, then logs how many frames were sent. The finally block calls
 * cancelBlackFrame for the session whether the loop breaks, throws or is cancelled.
 */
package app.rtc3

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runBlackFrameBootstrap(client: WhipClient, sessionId: Long) {
    val startTime = SystemClock.elapsedRealtime()
    var framesInjected = 0
    try {
        while (isActive) {
            val sessionCurrent = client.isSessionCurrent(sessionId)
            val trackReady = client.isBlackFrameTrackReady()
            val videoSourceActive = client.cameraEnabled || client.screenShareActive

            val elapsed = SystemClock.elapsedRealtime() - startTime
            val txBytes = client.getBlackFrameCount()

            // Stop once the session changes, real video or traffic appears, or 8 s have passed
            if (!sessionCurrent || !trackReady || videoSourceActive || txBytes > 0 || elapsed >= 8_000) {
                break
            }

            // Only successful pushes increment framesInjected, so the logged count can be lower
            // than the number of loop passes.
            if (WhipClient.pushBlackFrame(client)) {
                framesInjected++
            }
            delay(100)
        }
        logDebug(
            "WhipClient", "Black-frame bootstrap completed session=$sessionId " +
                "frames=$framesInjected txBytes=${client.getBlackFrameCount()}"
        )
    } finally {
        WhipClient.cancelBlackFrame(client, sessionId)
    }
}

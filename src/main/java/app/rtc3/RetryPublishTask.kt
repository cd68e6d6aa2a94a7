/*
 * Waits for the delay, then does nothing if the client has started another attempt since.
 * Otherwise it marks the lifecycle inactive, begins teardown under "<basePath>/retry_<n>", and
 * adds a close callback when a stop is in progress.
 */
package app.rtc3

import kotlinx.coroutines.delay

internal suspend fun retryPublishTask(
    delayMillis: Long,
    client: WhipClient,
    expectedAttempt: Long,
    basePath: String,
    retryCount: Int,
    reconnect: Boolean
) {
    delay(delayMillis)
    if (client.startGeneration.get() != expectedAttempt) return
    client.lifecycleActive.set(false)
    val stopTracks = client.stopInProgress.get()
    val future = client
        .beginCaptureTeardown("$basePath/retry_$retryCount", stopTracks, expectedAttempt, reconnect)
    if (stopTracks) {
        future.thenAccept(ConsumerAdapter(2, WhipCloseCallback(client, 1)))
    }
}

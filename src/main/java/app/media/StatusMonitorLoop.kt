package app.media

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import audio.AudioMonitor
import app.rtc3.ErrorReason
import capture.CaptureOptions
import capture.CaptureRequestTask
import capture.CaptureStatus
import clients.CaptureClients
import com.pedro.encoder.input.video.c_2
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import listeners.StatusListener
import requests.ActivityRequester
import requests.RequestCallback
import status.StatusReport

/** Creates a capture client for [context] and runs the request on the IO dispatcher. */
fun captureRequest(
    context: Context,
    name: String,
    options: CaptureOptions,
    key: String,
    value: String
): suspend CoroutineScope.() -> Any? = {
    val client = CaptureClients.create(context)
    withContext(Dispatchers.IO, CaptureRequestTask(key, value, name, options, client, null))
}

/**
 * Polls the monitor every 100 ms until it or [cancelled] is closed, and reports the capture
 * status to [listener] whenever it changes.
 */
fun statusMonitor(
    monitor: AudioMonitor,
    cancelled: AtomicBoolean,
    listener: StatusListener
): suspend CoroutineScope.() -> Unit = {
    var lastSnapshot: List<Any?>? = null
    while (!monitor.closed.get() && !cancelled.get()) {
        val session = monitor.engine.stateStore.snapshot()
        val engineState = session.engineState
        val heartbeat = engineState.heartbeat
        val ready = monitor.isReady()
        val tracker = monitor.recoveryTracker
        // Tracker state is used only if it matches the current session and heartbeat session, so
        // state left from an earlier session is ignored.
        val recovery = synchronized(tracker) { tracker.current() }.takeIf {
            it.sessionId == session.sessionId && heartbeat != null && it.heartbeatSessionId == heartbeat.sessionId
        }
        // Heartbeat timestamps are compared in microseconds. Example: 250,000 µs old counts as
        // fresh, 350,000 µs does not, and a future timestamp never does.
        val nowMicros = System.nanoTime() / 1000
        // A heartbeat is fresh when it is at most 300 ms old.
        val fresh = heartbeat != null && heartbeat.frameCount > 0L && heartbeat.timestampNanos > 0L &&
            heartbeat.timestampNanos / 1000 <= nowMicros &&
            nowMicros - heartbeat.timestampNanos / 1000 <= 300_000L
        // Busy is checked only when the session has no recorder; with a recorder it is always
        // false.
        val busy = if (session.recorder == null) {
            val engine = monitor.engine
            val acquirable = synchronized(engine) { engine.resources.isAcquirable(engine) }
            !acquirable
        } else {
            false
        }
        // Branch order sets priority. A permission problem outranks busy, and RUNNING needs a
        // fresh heartbeat. A stale heartbeat with frames reaches UNKNOWN only after the recovery
        // and error-code checks.
        val status = when {
            !ready -> CaptureStatus.UNKNOWN
            !monitor.closed.get() && session.enabled -> when {
                monitor.context.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED ||
                    engineState.errorCode == 1 -> CaptureStatus.PERMISSION_REQUIRED
                busy -> CaptureStatus.RESOURCE_BUSY
                session.recorder == null ->
                    if (engineState.running) CaptureStatus.STOPPING else CaptureStatus.NOT_STARTED
                !engineState.initialized -> CaptureStatus.NOT_STARTED
                heartbeat?.silenced == true -> CaptureStatus.SYSTEM_SILENCED
                engineState.running && engineState.errorCode == 0 && fresh -> CaptureStatus.RUNNING
                recovery != null && recovery.failed -> CaptureStatus.UNAVAILABLE
                recovery != null && recovery.recovering -> CaptureStatus.RECOVERING
                engineState.errorCode != 0 -> CaptureStatus.UNAVAILABLE
                heartbeat != null && heartbeat.frameCount > 0L && !fresh -> CaptureStatus.UNKNOWN
                else -> CaptureStatus.STARTING
            }
            // When closed or disabled, only the running flag separates STOPPING from STOPPED.
            engineState.running -> CaptureStatus.STOPPING
            else -> CaptureStatus.STOPPED
        }
        // This is keyed on enum ordinal, so reordering CaptureStatus changes which error goes with
        // which status.
        val error = when (status.ordinal) {
            5 -> ErrorReason.PERMISSION_REQUIRED
            6 -> ErrorReason.RESOURCE_BUSY
            7 -> AudioMonitor.errorFor(engineState.errorCode) ?: ErrorReason.TIMEOUT
            else -> AudioMonitor.errorFor(engineState.errorCode)
        }
        heartbeat?.timestampNanos?.takeIf { it > 0L }?.let { it / 1000 }
        val engineRunning = if (ready) engineState.running else null
        val attempts = recovery?.attempts ?: 0
        val nextRetryAt = recovery?.nextRetryAt
        val closed = monitor.closed.get()
        val report = StatusReport(
            session.sessionId,
            heartbeat?.sessionId,
            status,
            session.enabled,
            engineRunning,
            heartbeat?.silenced,
            attempts,
            nextRetryAt,
            error,
            closed
        )
        // This holds the same fields as the report, so a change in any reported field triggers a
        // callback.
        val snapshot = listOf(
            session.sessionId,
            heartbeat?.sessionId,
            status,
            session.enabled,
            engineRunning,
            heartbeat?.silenced,
            attempts,
            nextRetryAt,
            error,
            closed
        )
        if (snapshot != lastSnapshot) {
            // Closing or cancelling during this pass suppresses delivery. Listener exceptions are
            // swallowed, and the snapshot is still stored, so a failed delivery is not retried.
            if (!monitor.closed.get() && !cancelled.get()) {
                runCatching { listener.onStatus(report) }
            }
            lastSnapshot = snapshot
        }
        // This suspends between polls, and coroutine cancellation also ends the loop here.
        delay(100L)
    }
}

/** Starts the request for [items] from [activity] with request code 550. */
fun activityRequest(
    requester: ActivityRequester,
    activity: Activity,
    items: ArrayList<String>,
    callback: RequestCallback,
    results: ArrayList<String>
): suspend CoroutineScope.() -> Unit = {
    requester.request(activity, items, 550, c_2(22, callback, results))
}

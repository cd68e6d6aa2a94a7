package app.channel

import anim.keyframe.CountdownState
import proxy.ProxyConfig
import app.rtc3.PeerConnectionHolder
import app.rtc3.QoeSignalMode
import app.rtc3.ReleaseOnce
import app.rtc3.WhipClient
import app.rtc3.WhipHelper
import app.rtc3.WhipRouteTask
import passkeys.q_2
import kotlinx.coroutines.flow.SharedFlow
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import qoe.QoeRuntime2
import qoe.QoeSdk
import qoe.QoeUploader

internal suspend fun collectShareEvents(bridge: QoeBridge) {
    val flow = bridge.dispatcher.shareEvents
    val collector = q_2(bridge, 4)
    (flow as SharedFlow<*>).collect(collector)
}

internal suspend fun collectDeepLinkEvents(bridge: QoeStatsBridge) {
    val flow = bridge.dispatcher.deepLinkEvents
    val collector = q_2(bridge, 5)
    (flow as SharedFlow<*>).collect(collector)
}

// Resumes with the stats result, or with null when the holder cannot be used.
internal suspend fun awaitStats(holder: PeerConnectionHolder): Any? {
    // Read before suspending, but not otherwise used here.
    val epochCounter = PeerConnectionHolder.epochCounter
    return suspendCancellableCoroutine<Any?> { cont ->
        if (!holder.acquire()) {
            // Checks isActive first so a cancelled continuation is not resumed.
            if (cont.isActive) {
                cont.resume(null)
            }
            return@suspendCancellableCoroutine
        }
        val released = AtomicBoolean(false)
        val release = ReleaseOnce(released, holder)
        // Release is tied to cancellation and also called on each completion path.
        cont.invokeOnCancellation { release.invoke() }
        if (holder.disposed) {
            if (cont.isActive) {
                cont.resume(null)
            }
            release.invoke()
        } else {
            try {
                holder.connection.getStats(StatsResumeCallback(cont, release))
            } catch (e: Throwable) {
                if (cont.isActive) {
                    cont.resumeWith(Result.failure(e))
                }
                release.invoke()
            }
        }
    }
}

internal suspend fun resetReconnect(client: WhipClient) {
    // The 2 s wait means no new reconnect can be queued sooner.
    delay(2000L)
    client.reconnectQueued.set(false)
    client.scheduleCleanup()
}

// Resolves the signaling node and applies it if the address is still current; otherwise schedules a jittered retry.
internal suspend fun initFromSignaling(signaling: String) {
    var resolved: String? = null
    try {
        // With no context the call returns at once and pendingNode stays set.
        val ctx = QoeSdk.context ?: return
        val node =
            WhipHelper.resolveProxyAsync(
                ctx,
                signaling,
                QoeSignalMode.SIGNALING,
                null,
            )
        resolved = node?.let(QoeSdk::normalizeIngestUrl)
    } catch (t: Throwable) {
        WhipHelper.logInfo("QoeAutoInit", "qoe signaling node resolve failed: ${t.javaClass.simpleName}")
    }
    val readyNode =
        synchronized(QoeSdk.lock) {
            // A newer request has replaced this one, so its result is dropped.
            if (QoeSdk.pendingNode != signaling) return
            QoeSdk.pendingNode = null

            if (QoeRuntime2.isStarted() && !QoeRuntime2.isReady()) return
            val latest = ProxyConfig.address.trim()
            // The configured address may have changed during resolution; stale results are
            // discarded.
            if (latest != signaling) return

            val targetNode = resolved
            if (targetNode.isNullOrBlank()) {
                WhipHelper.logInfo("QoeAutoInit", "qoe auto init pending: missing signaling node")
                val job = QoeSdk.initJob
                // Only one retry job at a time; an active one is kept.
                if (job?.isActive != true) {
                    // The retry waits a random 1..delay ms, then backoff doubles up to a 30 s cap:
                    // 1000, 2000, 4000 … 30000.
                    val delay = QoeSdk.backoffMs
                    QoeSdk.backoffMs = (delay * 2).coerceAtMost(30000L)
                    QoeSdk.initJob =
                        QoeSdk.scope.launch(
                            block =
                                WhipRouteTask(
                                    2,
                                    ThreadLocalRandom.current().nextLong(delay + 1).coerceAtLeast(1L),
                                    null,
                                    signaling,
                                ),
                        )
                }
                return
            }

            val resolvedRecreate = QoeRuntime2.isReady()
            // A ready, started runtime with the same address and node needs no reapply.
            if (resolvedRecreate && QoeSdk.proxyAddress == signaling && QoeSdk.resolvedNode == targetNode) {
                if (QoeRuntime2.isStarted()) return
            }

            // Success resets the backoff to 1000 ms and the failure count.
            QoeSdk.cancelInitJob()
            QoeSdk.backoffMs = 1000L
            QoeSdk.failureCounter.count = 0
            QoeSdk.proxyAddress = signaling
            QoeSdk.resolvedNode = targetNode
            targetNode
        }
    // Applied outside the lock.
    QoeRuntime2.setSessionTag(readyNode)
    WhipHelper.logDebug("QoeAutoInit", "qoe auto init ready")
}

internal suspend fun runRetryLoop(uploader: QoeUploader) {
    while (true) {
        // Clamped to 1–60 s; a limit of 500 gives a 1000 ms wait.
        uploader.clock.pause(uploader.uploadIntervalMs().coerceIn(1000L, 60000L))
        uploader.drainOutbox()
    }
}

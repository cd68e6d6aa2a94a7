/*
 * Accepts QoE records, screens them against the release and collection flags, and queues them in
 * the uploader's bounded outbox, flushing when a batch fills or a record demands it. Upload
 * settings reach the uploader and the batch sender through RuntimeFieldReader suppliers, which
 * re-read the current policy on every call, so a policy change takes effect without rebuilding
 * anything. The policy is an atomic snapshot; a snapshot whose effective time lies in the future
 * waits in a pending slot until currentPolicy promotes it. On construction the runtime replays
 * sessions left in the snapshot store as abnormal-exit events. release closes the uploader, then
 * cancels the scope.
 */
package qoe

import android.content.SharedPreferences
import android.os.SystemClock
import app.channel2.ValueSupplier
import app.media3.ReceiverDispatcher
import app.rtc3.PlayerConfig
import app.rtc3.WhipHelper
import app.rtc3.WebrtcSdk
import crypto2.SnapshotStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import rb.BoundedOutbox
import timing.DurationCalculator
import java.util.concurrent.atomic.AtomicReference

internal class QoeRuntime(
    val config: QoeConfig,
    appInfo: AppInfo,
    dispatcher: ReceiverDispatcher,
    jsonPacker: JsonBatchWriter,
    val scope: CoroutineScope,
    outboxDatabase: QoeOutboxDatabase,
    snapshotStore: SnapshotStore,
    terminalSink: EventSink?,
    recoverySessions: SessionIdentitySource?
) : EventSink, SessionIdentitySource {
    /**
     * Counters shared with the outbox, whose drops are reported through stats.recordDrop, and with
     * the uploader.
     */
    val stats: QoeCounters = QoeCounters()
    @JvmField
    val policySnapshot = AtomicReference(QoeRuntime2.defaultSettings(config))
    /**
     * Policy parsed with an effectiveAtMs still in the future; it is held here until currentPolicy
     * sees that time pass.
     */
    private val pendingSnapshot = AtomicReference<QoePolicySnapshot?>(null)
    @Suppress("UNCHECKED_CAST")
    private val listener = RuntimeFieldReader(this, 0) as () -> Unit
    /**
     * Trimmed upload URL, read by the sender through reader index 4; refresh stops uploading when
     * it is blank.
     */
    val token = AtomicReference(config.uploadUrl.trim())
    /**
     * The sender takes suppliers for the token, the app key and the gzip flag, so each send reads
     * their current values.
     */
    val resolver = BatchSender(RuntimeFieldReader(this, 4), RuntimeFieldReader(this, 5), RuntimeFieldReader(this, 6))
    /** The HTTP transport the uploader sends its batches through ([resolver]). */
    val transport: QoeHttpTransport get() = resolver
    /**
     * Readers 7 to 10, 1 and 2 supply the transport, the upload interval, the batch size, max
     * attempts, the retry window and the retry max delay, each taken from currentPolicy at call
     * time.
     */
    private val store = QoeUploader(
        BoundedOutbox(config.maxCacheEvents, stats::recordDrop),
        scope,
        appInfo,
        dispatcher,
        config.uploadIntervalMs,
        RuntimeFieldReader(this, 7),
        JsonBatchWriter(),
        JsonBatchWriter(),
        this,
        RuntimeFieldReader(this, 8),
        RuntimeFieldReader(this, 9),
        RuntimeFieldReader(this, 10),
        RuntimeFieldReader(this, 1),
        RuntimeFieldReader(this, 2),
        ReceiverDispatcher(0, null, QoeNetworkMonitor::class.java, "networkAvailable", "networkAvailable()Ljava/lang/Boolean;", 0, 14),
        WebrtcSdk::dispatchPending,
        stats,
        outboxDatabase
    )
    /**
     * Without a terminal sink or a recovery source, this runtime stands in for both, and it
     * reports null session and call ids.
     */
    val hooks = DurationCalculator(terminalSink ?: this, recoverySessions ?: this, jsonPacker, JsonBatchWriter.compactWriter, ValueSupplier(15), RuntimeFieldReader(this, 3), snapshotStore, com.pedro.library.base.k_2(this, 7))

    @Volatile
    var enabled = config.enabled

    /**
     * Set first in release, so onEvent rejects records while the rest of the teardown is still
     * running.
     */
    @Volatile
    var released = false

    init {
        // Must precede the recovery replay below, because its immediate-trigger events flush
        // through the sender.
        resolver.uploader = store
        // The listener joins both the global list and the live SDK instance's list under one lock;
        // addIfAbsent keeps repeated registration from duplicating it.
        synchronized(WebrtcSdk.lock) {
            WebrtcSdk.listeners.addIfAbsent(listener)
            val sdk = WebrtcSdk.sdkInstance
            if (sdk != null) {
                sdk.listeners.addIfAbsent(listener)
            }
        }
        // Runs before the replay, so the flush decisions for recovered events use the SDK-supplied
        // batch size.
        applyPolicy()
        // Sessions still stored from a previous process ended without a proper close.
        val recovered = ArrayList<AbandonedQoeSession>()
        // Snapshots are copied out under the store lock, so onEvent and remove run without holding
        // it; non-string or unparsable entries are skipped.
        synchronized(snapshotStore.lock) {
            for (value in (snapshotStore.prefs as SharedPreferences).all.values) {
                val json = value as? String
                val snapshot = if (json != null) SnapshotStore.parse(json) else null
                if (snapshot != null) {
                    recovered.add(snapshot)
                }
            }
        }
        for (snapshot in recovered) {
            val now = System.currentTimeMillis()
            val startedAt = snapshot.startTs
            // Clamped so that a clock set backwards gives zero, e.g. startTs 5000 and now 4000
            // give 0, not -1000.
            val elapsed = (now - startedAt).coerceAtLeast(0L)
            // The sequence continues past both used and reserved numbers, e.g. latestSeq 12 and
            // reservedThroughSeq 15 give 16; the immediate trigger flushes the event at once.
            onEvent(
                QoeRecord(
                    QoeEventType.EVENT,
                    snapshot.sessionId,
                    maxOf(snapshot.latestSeq, snapshot.reservedThroughSeq) + 1,
                    now,
                    snapshot.sessionType,
                    "PREVIOUS_PROCESS_ABNORMAL_EXIT",
                    mapOf(
                        "sessionStartTs" to startedAt,
                        "elapsedMs" to elapsed,
                        "terminationStatus" to "ABNORMAL",
                        "terminationCause" to "CLIENT_PROCESS_EXIT",
                        "terminationSource" to "SDK_RECOVERY"
                    ),
                    true
                )
            )
            // Removed whether or not onEvent accepted the record, so the next process does not
            // replay it again.
            snapshotStore.remove(snapshot.sessionId)
        }
    }

    override fun currentSessionId(): String? = null

    override fun onEvent(record: QoeRecord) {
        // Counted before any check, so this includes records dropped for release, disabled
        // collection, a closed store or a refused offer.
        stats.produced.incrementAndGet()
        if (released) {
            stats.recordDrop(QoeDropReason.RUNTIME_RELEASED, 1)
            WhipHelper.logWarn("QoeRuntime", "reject qoe record after runtime release: sessionId=${record.sessionId}")
            return
        }
        if (!isCollecting()) {
            stats.recordDrop(QoeDropReason.COLLECTION_DISABLED, 1)
            return
        }
        val store = this.store
        // Fetched before taking the store lock; the outbox files the record under this key.
        val batchKey = store.installIdProvider.invoke() as String
        var flushPending = false
        // Yields the queue size only when the store is open and the outbox accepts the record;
        // flushOnNextEnqueue is consumed by exactly one accepted record.
        val queued: Int? = synchronized(store.lock) {
            if (store.closed) {
                null
            } else if (store.outbox.offer(record, SystemClock.elapsedRealtime(), batchKey)) {
                if (store.flushOnNextEnqueue) {
                    store.flushOnNextEnqueue = false
                    flushPending = true
                }
                // Lock order here is store.lock, then outbox.lock.
                synchronized(store.outbox.lock) { store.outbox.queue.size }
            } else {
                null
            }
        }
        if (queued != null) {
            // The batch size is clamped to 1..64, e.g. 0 becomes 1, so every record flushes, and
            // 100 becomes 64; flush runs outside the store lock.
            if (flushPending ||
                queued >= (store.batchSizeSupplier.invoke() as Number).toInt().coerceIn(1, 64) ||
                record.immediateTrigger ||
                record.type == QoeEventType.SESSION_START ||
                record.type == QoeEventType.SESSION_END
            ) {
                store.flush()
            }
            stats.accepted.incrementAndGet()
            // Raise the recorded peak queue depth if this one is higher.
            val depth = queued.toLong()
            // CAS loop: it stops once the stored peak is already at least this depth or the swap
            // succeeds.
            val peak = stats.peakQueueDepth
            var current: Long
            do {
                current = peak.get()
            } while (depth > current && !peak.compareAndSet(current, depth))
        }
    }

    override fun currentCallId(): String? = null

    /**
     * Example: with effective 1000, expiry 2000 and now 1500, the pending snapshot is promoted; at
     * now 2500 it is discarded and the active one is left as it is.
     */
    fun currentPolicy(): QoePolicySnapshot {
        val now = System.currentTimeMillis()
        // Promote a pending snapshot once it is effective, drop it once it has expired.
        val pending = pendingSnapshot.get()
        if (pending != null) {
            val effectiveAt = pending.quality.effectiveAtMs
            val expiresAt = pending.quality.expiresAtMs
            if (now <= expiresAt && effectiveAt <= now) {
                // Retries only while the same pending object is still in place; if another thread
                // swapped it, this call leaves the newer value alone.
                do {
                    if (pendingSnapshot.compareAndSet(pending, null)) {
                        policySnapshot.set(pending)
                        break
                    }
                } while (pendingSnapshot.get() === pending)
            }
            if (now > expiresAt) {
                while (!pendingSnapshot.compareAndSet(pending, null) && pendingSnapshot.get() === pending) {
                }
            }
        }
        val current = policySnapshot.get()
        val effectiveAt = current.quality.effectiveAtMs
        val expiresAt = current.quality.expiresAtMs
        // Falls back to defaults without clearing policySnapshot, so a later call may return it
        // again if its window fits.
        return if (now > expiresAt || effectiveAt > now) QoeRuntime2.defaultSettings(this.config) else current
    }

    /**
     * Reads qoeSample from the SDK snapshot, or from an empty config when no SDK instance exists.
     * Empty input means defaults; a parse result of null returns early and leaves both snapshots
     * unchanged.
     */
    fun applyPolicy() {
        val sdk = WebrtcSdk.sdkInstance
        val sdkSnapshot: PlayerConfig = if (sdk != null) {
            sdk.snapshot.get()
        } else {
            PlayerConfig(0L, null, emptyMap(), emptyMap(), "none")
        }
        val samplePolicy = sdkSnapshot.qoeSample
        val snapshot = if (samplePolicy.isEmpty()) {
            QoeRuntime2.defaultSettings(this.config)
        } else {
            QoeRuntime2.parseSettings(samplePolicy, this.config, System.currentTimeMillis()) ?: return
        }
        val effectiveAt = System.currentTimeMillis()
        val version = snapshot.quality.effectiveAtMs
        // A future effective time only stages the snapshot; the active one keeps serving until
        // currentPolicy promotes it.
        if (version > effectiveAt) {
            pendingSnapshot.set(snapshot)
            return
        }
        pendingSnapshot.set(null)
        val previous = policySnapshot.getAndSet(snapshot)
        // Logs only when the new snapshot differs from the one it replaced.
        if (previous != snapshot) {
            WhipHelper.logInfo(
                "QoeRuntime",
                "apply qoe policy snapshot: ${previous.client.policyVersion} -> ${snapshot.client.policyVersion}, " +
                    "sample=${snapshot.client.sampleIntervalMs}, upload=${snapshot.client.uploadIntervalMs}, " +
                    "batch=${snapshot.client.batchSize}, mode=${snapshot.client.sampleMode}, " +
                    "retry=${snapshot.client.maxAttempts}/${snapshot.client.retryWindowMs}/${snapshot.client.retryMaxDelayMs}"
            )
        }
    }

    fun isCollecting(): Boolean {
        return enabled && !"YOUR_QOE_APP_KEY".isBlank()
    }

    /**
     * When disabled or missing a token, it stops the store. Otherwise, under the store lock, it
     * re-enables the store, starts the upload loop if none is active and schedules the next
     * upload, then drains the outbox in a coroutine. A closed store returns before the drain.
     */
    fun refresh() {
        if (!enabled || token.get().isBlank() || "YOUR_QOE_APP_KEY".isBlank()) {
            store.stop()
        } else {
            val store = this.store
            synchronized(store.lock) {
                if (store.closed) {
                    return
                }
                store.enabled = true
                if (store.periodicUpload) {
                    val job = store.uploadJob
                    if (job == null || !job.isActive) {
                        store.uploadJob = store.scope.launch { store.runUploadLoop() }
                    }
                }
                store.scheduleNext()
            }
            store.scope.launch { store.drainOutbox() }
        }
    }

    fun release() {
        released = true
        synchronized(WebrtcSdk.lock) {
            WebrtcSdk.listeners.remove(listener)
            val sdk = WebrtcSdk.sdkInstance
            if (sdk != null) {
                sdk.listeners.remove(listener)
            }
        }
        store.stop()
        // Closing under the lock blocks further enqueues and refreshes. Only a flagged pending
        // batch yields a session id to release, and deferred batches are discarded.
        val pendingSessionIds: Iterable<String> = synchronized(store.lock) {
            store.closed = true
            val sessionIds = store.pendingBatch?.takeIf { it.flagged }?.let { listOf(it.getSessionId()) } ?: emptyList()
            store.pendingBatch = null
            store.deferredBatches.clear()
            store.deferredUntil.clear()
            sessionIds
        }
        val now = System.currentTimeMillis()
        // Each failure is caught, so one failing session does not stop the rest of the teardown.
        for (sessionId in pendingSessionIds) {
            try {
                store.store.releaseBatch(now, sessionId)
            } catch (e: Throwable) {
                Result.failure<Unit>(e)
            }
        }
        stats.logSnapshot("runtime_release")
        // Cancelled last, ending coroutines launched by refresh; the runtime is unusable
        // afterwards.
        scope.cancel()
    }
}

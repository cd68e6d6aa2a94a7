/*
 * Turns queued records into encoded upload batches and sends them one at a time, retrying,
 * deferring or dropping each according to the answer code. flush polls the outbox, encodes and
 * stores a batch, then parks it as pendingBatch or in deferredBatches. drainOutbox refreshes auth
 * state, may restore a stored batch, and moves one batch into flight. sendBatch hands that batch
 * to the transport, and the answer comes back through handleResult, which decides under lock and
 * acts afterwards, often by launching a job that calls drainOutbox again. All mutable state is
 * guarded by lock, and each flight carries an id so that stale answers are ignored.
 */
package qoe

import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.rtc3.WhipHelper
import rb.BoundedOutbox

/**
 * Two halves: records queued in [outbox] are packed into batches by [flush] (on size, on urgent
 * records and every upload interval while [enabled]), each batch stored durably in [store] first;
 * the send half uploads one batch at a time through the runtime's QoeHttpTransport and retries, defers
 * or drops it by the answer. The suppliers are read on every use, so policy changes apply at once.
 */
internal class QoeUploader(
    val outbox: BoundedOutbox,
    val scope: CoroutineScope,
    private val appInfo: AppInfo,
    val installIdProvider: () -> Any?,
    uploadIntervalMs: Long,
    private val sender: QoeTransports,
    private val encoder: JsonBatchWriter,
    private val recordCodec: JsonBatchWriter,
    @JvmField val settings: QoeRuntime,
    private val uploadIntervalProvider: () -> Any,
    val batchSizeSupplier: () -> Any,
    private val max_concurrent_provider: () -> Any,
    private val retry_cap_provider: () -> Any,
    private val timeout_provider: () -> Any,
    private val networkAvailableProvider: () -> Any?,
    private val onAuthSuspended: () -> Unit,
    @JvmField val metrics: QoeCounters,
    @JvmField val store: OutboxStore,
) {
    val clock = encoder
    /**
     * Sent as the sdkVersion field of every batch built by createBatch.
     */
    private val sdkVersion = "2.1.3-beta1"
    /**
     * Each call yields a new random UUID, which createBatch uses as the batch id.
     */
    private val sessionIdProvider: () -> String = { UUID.randomUUID().toString() }
    /**
     * Turns the current backoffMs into a retry delay when the server gives no positive retry-after
     * hint.
     */
    private val backoffFunction: (Long) -> Long = jitter::jitteredDelay
    /**
     * Applied to each step of BACKOFF_DELAYS_MS when suspendAuthentication builds its delay
     * ladder.
     */
    private val jitterFunction: (Long) -> Long = jitter::tenPercentJitter
    private val retryEnabled = true

    /**
     * Guards every mutable field below, including from the companion's sendBatch; methods
     * documented as "Callers hold lock" rely on it.
     */
    @JvmField
    val lock = Any()
    /**
     * In-memory deferred batches keyed by session id in insertion order, so the first entry is the
     * oldest; every insertion path trims it to 32 entries.
     */
    val deferredBatches = LinkedHashMap<String, QoeSession>()
    /**
     * While false, flush and scheduleDeferredFlush do nothing; stop sets it false.
     */
    var enabled = false
    var closed = false
    /**
     * While set, restoreOutbox neither starts nor installs a loaded batch.
     */
    private var paused = false
    @JvmField
    var inFlight = false
    @JvmField
    var inFlightId: Long = 0L
    /**
     * Starts at 1, so a real flight id differs from the 0 that clearInFlight stores.
     */
    private var sequence: Long = 1L
    /**
     * The batch being sent; stop moves it back to pendingBatch so it is not lost.
     */
    private var inFlightBatch: QoeSession? = null
    /**
     * The next batch to send; drainOutbox prefers it over deferred batches, and handleResult
     * leaves it set when scheduling a retry.
     */
    var pendingBatch: QoeSession? = null
    private var pollJob: Job? = null
    /**
     * Delayed drain for a scheduled retry; while retryScheduled is true, drainOutbox starts no
     * flight.
     */
    var retryJob: Job? = null
    private var deferJob: Job? = null
    /**
     * The elapsedRealtime deadline the current deferJob waits for; it lets scheduleDeferredFlush
     * keep a job already aimed at the same deadline.
     */
    private var deferDeadline: Long? = null
    var retryScheduled = false
    private var active = false
    @JvmField
    var backoffMs = 1000L
    @JvmField
    val deferredUntil = LinkedHashMap<String, Long>()
    @JvmField
    var restoring = false
    /**
     * Marks a store load in progress, so two drains cannot load at the same time.
     */
    private var restoreRunning = false
    /**
     * Count of authentication suspensions; taken as the larger of the stored and in-memory values
     * by refreshAuthState.
     */
    private var authFailures = 0
    /**
     * Wall-clock time before which no authentication probe is claimed.
     */
    private var authRetryAtMs: Long = 0L
    /**
     * True when this instance claimed the probe from the store, which lets exactly one batch
     * through as a probe.
     */
    private var authValid = false
    /**
     * Set by a 401 or 403 answer, blocking uploads until suspendAuthentication records the
     * suspension.
     */
    private var authSuspended = false
    var authProbeJob: Job? = null

    /**
     * Example: with authFailures 2 and authValid false, sending is blocked; once claimAuthProbe
     * succeeds, authValid is true and drainOutbox may send one batch as the probe.
     */
    private fun isSuspended(): Boolean = authSuspended || authFailures > 0 && !authValid

    /**
     * Called on any server answer other than 401 or 403, which shows the credentials work. It
     * clears all auth state and the pending probe job, then clears the store's suspension only if
     * something was set, ignoring store errors.
     */
    fun resetAuthState() {
        var shouldClear: Boolean
        synchronized(lock) {
            shouldClear = authFailures > 0 || authValid || authSuspended
            authFailures = 0
            authRetryAtMs = 0L
            authValid = false
            authSuspended = false
            authProbeJob?.cancel()
            authProbeJob = null
        }
        // The store call runs outside the lock, so store I/O never holds it.
        if (shouldClear) {
            runCatching { store.clearAuthSuspension() }
        }
    }

    /**
     * Merges stored auth state into memory by taking the larger failure count and retry time; a
     * stored count of zero clears the in-memory suspension. If failures remain, it schedules a
     * probe for the retry time, or claims the probe from the store once that time has passed and
     * retries the claim in 30 s if the claim is refused.
     */
    private fun refreshAuthState() {
        val now = System.currentTimeMillis()
        // A failed read is logged and leaves the in-memory state unchanged.
        runCatching { store.loadAuthState() }
            .onFailure { error ->
                WhipHelper.logWarn("QoeUploader", "read qoe auth state failed: ${error.javaClass.simpleName}")
            }
            .getOrNull()
            ?.let { persisted ->
                synchronized(lock) {
                    if (persisted.failures > 0) {
                        authFailures = maxOf(authFailures, persisted.failures)
                        authRetryAtMs = maxOf(authRetryAtMs, persisted.retryAtMs)
                    } else {
                        authFailures = 0
                        authRetryAtMs = 0L
                        authValid = false
                    }
                }
            }
        // Takes a snapshot under the lock and decides outside it, because the store calls below
        // must not run under the lock.
        val (failures, retryAt) = synchronized(lock) { authFailures to authRetryAtMs }
        if (failures <= 0) return
        // Example: with retryAt equal to now plus 5000, a probe job drains in 5000 ms, and that
        // drain runs this check again.
        if (retryAt > now) {
            scheduleAuthProbe(retryAt - now)
            return
        }
        // A failed claim counts as not claimed, which keeps uploads suspended.
        val claimed =
            runCatching { store.claimAuthProbe(now) }
                .onFailure { error ->
                    WhipHelper.logWarn("QoeUploader", "claim qoe auth probe failed: ${error.javaClass.simpleName}")
                }
                .getOrDefault(false)
        synchronized(lock) { authValid = claimed }
        if (!claimed) scheduleAuthProbe(30000L)
    }

    /**
     * Replaces any earlier probe job, so only the latest delay counts; the job only calls
     * drainOutbox, which reruns refreshAuthState.
     */
    private fun scheduleAuthProbe(delayMs: Long) {
        synchronized(lock) {
            authProbeJob?.cancel()
            authProbeJob = scope.launch {
                delay(delayMs)
                drainOutbox()
            }
        }
    }

    /**
     * Builds a jittered delay ladder and asks the store to record one more failure. If the store
     * fails, it computes the next count in memory and uses ladder step failures minus 1, clamped
     * to the last step. Example: authFailures 0 gives count 1 and roughly 600000 ms; count 6 uses
     * step 3. Every in-memory deferred batch is then moved to wait until the new retry time, and a
     * probe is scheduled for it.
     */
    private fun suspendAuthentication(): QoeAuthState {
        val now = System.currentTimeMillis()
        val delays = (0 until QoeUploader.BACKOFF_DELAYS_MS.size)
            .map { index -> jitterFunction(QoeUploader.BACKOFF_DELAYS_MS[index]) }
            .toLongArray()
        val durable =
            runCatching { store.suspendAuth(now, delays) }
                .onFailure { error ->
                    WhipHelper.logWarn("QoeUploader", "persist qoe auth suspension failed: ${error.javaClass.simpleName}")
                }
                .getOrNull()
        val resolved = durable ?: synchronized(lock) {
            val next = (authFailures + 1).coerceAtMost(Int.MAX_VALUE)
            QoeAuthState(failures = next, retryAtMs = QoeUploader.saturatedAdd(now, delays[next.minus(1).coerceIn(0, delays.lastIndex)]))
        }
        synchronized(lock) {
            authFailures = resolved.failures
            authRetryAtMs = resolved.retryAtMs
            authValid = false
            authSuspended = false
            // The floor of 1 gives a positive delay even when the retry time has already passed.
            val delayMs = (resolved.retryAtMs - now).coerceAtLeast(1L)
            // Converts the wall-clock delay into an elapsedRealtime deadline, because
            // takeDueDeferred compares deferred batches against the monotonic clock.
            val deadline = QoeUploader.saturatedAdd(SystemClock.elapsedRealtime(), delayMs)
            deferredBatches.entries.forEach { entry ->
                val batch = entry.value
                entry.setValue(
                    batch.copyWith(
                        currentConcurrency(),
                        QoeUploader.saturatedAdd(deadline, currentRetryCapMs()),
                        currentTimeoutMs(),
                        deadline,
                    ),
                )
            }
        }
        scheduleAuthProbe((resolved.retryAtMs - now).coerceAtLeast(1L))
        return resolved
    }

    /**
     * Example: a policy value of 0 becomes 1, and 8 becomes 3.
     */
    private fun currentConcurrency(): Int = (max_concurrent_provider() as Number).toInt().coerceIn(1, 3)

    /** The upload interval policy value in ms, unclamped; callers clamp it. */
    fun uploadIntervalMs(): Long = (uploadIntervalProvider() as Number).toLong()

    /**
     * Example: 500 becomes 1000, and 60000 becomes 30000.
     */
    private fun currentTimeoutMs(): Long = (timeout_provider() as Number).toLong().coerceIn(1000L, 30000L)

    /**
     * Example: 10000 becomes 30000, and 120000 becomes 60000.
     */
    private fun currentRetryCapMs(): Long = (retry_cap_provider() as Number).toLong().coerceIn(30000L, 60000L)

    /**
     * Parks a batch for 30 s. A batch held by the store is deferred there first; if the store
     * accepts, no memory copy is kept, and restoreOutbox loads the batch again later. Otherwise a
     * memory copy with a fresh retry window is kept, and the oldest entry past 32 is dropped,
     * counted and logged after the lock is released. A timer for the batch id is armed only while
     * the uploader is enabled and not closed.
     */
    private fun deferBatch(batch: QoeSession, reason: String) {
        val deferUntilMs = System.currentTimeMillis() + 30000L
        val durableDefer =
            if (batch.flagged) {
                runCatching { store.tryDefer(deferUntilMs, batch.getSessionId()) }
                    .getOrDefault(false)
            } else {
                false
            }
        var droppedForCapacity: QoeSession? = null
        synchronized(lock) {
            // The memory copy uses the monotonic clock, while the store defer above uses
            // wall-clock time.
            val elapsedDeadline = SystemClock.elapsedRealtime() + 30000L
            if (!durableDefer) {
                val sessionId = batch.getSessionId()
                deferredBatches[sessionId] = batch.copyWith(currentConcurrency(), saturatedAdd(elapsedDeadline, currentRetryCapMs()), currentTimeoutMs(), elapsedDeadline)
                // Example: the 33rd insertion removes the first-inserted entry; if that entry had
                // a timer, the timer is removed and deferJob is rescheduled so it does not wait
                // for a dropped batch.
                if (deferredBatches.size > 32) {
                    val oldest = deferredBatches.entries.first()
                    droppedForCapacity = oldest.value
                    deferredBatches.remove(oldest.key)
                    if (deferredUntil.remove(oldest.key) != null) {
                        scheduleDeferredFlush()
                    }
                }
            }
            // Cleared so the next restoreOutbox may load from the store again.
            restoring = false
            active = true
            if (enabled && !closed) {
                deferUntil(30000L, batch.getSessionId())
            }
        }
        droppedForCapacity?.let { dropped ->
            metrics.recordDropped(HttpRequestData.RETRY_EXPIRED, dropped.getEventCount())
            WhipHelper.logInfo("QoeUploader", "drop oldest in-memory deferred qoe batch: batchId=${dropped.getSessionId()}")
        }
        WhipHelper.logInfo("QoeUploader", "defer qoe batch: batchId=${batch.getSessionId()}, reason=$reason")
    }

    /**
     * Parks a batch at least until authRetryAtMs. Example: with now 1000, delayMs 1 and
     * authRetryAtMs 601000, the batch waits until 601000. No deferred timer is armed; the batch
     * becomes due through takeDueDeferred on a later drain, such as the probe's.
     */
    private fun deferWithDelay(delayMs: Long, batch: QoeSession) {
        val now = System.currentTimeMillis()
        val deferUntilMs =
            synchronized(lock) {
                maxOf(authRetryAtMs, QoeUploader.saturatedAdd(now, delayMs))
            }
        val durableDefer =
            if (batch.flagged) {
                runCatching { store.tryDeferUntil(deferUntilMs, batch.getSessionId()) }
                    .getOrDefault(false)
            } else {
                false
            }
        synchronized(lock) {
            if (!durableDefer) {
                // Recomputes the wait relative to now so it can be placed on elapsedRealtime.
                val boundedDelayMs = (deferUntilMs - now).coerceAtLeast(1L)
                val deferUntil = SystemClock.elapsedRealtime() + boundedDelayMs
                deferredBatches[batch.getSessionId()] = batch.copyWith(currentConcurrency(), QoeUploader.saturatedAdd(deferUntil, currentRetryCapMs()), currentTimeoutMs(), SystemClock.elapsedRealtime() + boundedDelayMs)
                while (deferredBatches.size > 32) {
                    deferredBatches.remove(deferredBatches.entries.first().key)
                }
            }
            restoring = false
        }
    }

    /**
     * Every caller holds lock. Records a monotonic deadline under the key and recomputes the
     * single defer timer.
     */
    private fun deferUntil(delayMs: Long, key: String) {
        val deferUntil = QoeUploader.saturatedAdd(SystemClock.elapsedRealtime(), delayMs)
        deferredUntil[key] = deferUntil
        scheduleDeferredFlush()
    }

    /**
     * Every shown caller holds lock. Keeps one job for the earliest deadline in deferredUntil and
     * cancels it when no deadline remains. When the job fires, it clears every recorded deadline,
     * not just the one it waited for, and then drains.
     */
    fun scheduleDeferredFlush() {
        if (!enabled || closed) {
            return
        }
        val nextDeadline = deferredUntil.values.minOrNull()
        if (nextDeadline == null) {
            deferJob?.cancel()
            deferJob = null
            deferDeadline = null
            return
        }
        val current = deferJob
        if (current != null && current.isActive && deferDeadline == nextDeadline) {
            return
        }
        deferJob?.cancel()
        deferDeadline = nextDeadline
        deferJob = scope.launch {
            // A deadline already in the past gives a non-positive delay, which returns at once.
            delay(nextDeadline - SystemClock.elapsedRealtime())
            synchronized(lock) {
                deferredUntil.clear()
                deferDeadline = null
                deferJob = null
            }
            drainOutbox()
        }
    }

    /**
     * Flight identity is checked twice: once before resetAuthState, which takes the lock and calls
     * the store, and again inside the deciding lock, because another answer may have ended the
     * flight in between. Cases are tried in order: window expired, auth rejected, probe failed,
     * retries exhausted, retryable, then drop.
     */
    fun handleResult(
        flightId: Long,
        batch: QoeSession,
        code: Int,
        message: String?,
        retryAfterMs: Long?,
    ) {
        val isCurrentFlight = synchronized(lock) { inFlightId == flightId && inFlight }
        if (!isCurrentFlight) {
            return
        }
        // Negative codes are transport failures with no server answer, so they leave auth state
        // unchanged.
        if (code >= 100 && code != 401 && code != 403) {
            resetAuthState()
        }
        // Decide under the lock what to do with the batch, act on it afterwards.
        val outcome: QoeUploadOutcome = synchronized(lock) {
            if (inFlightId != flightId || !inFlight) {
                return
            }
            // batch.startedAt is read here as the monotonic end of the retry window.
            val retryWindowRemainingMs = batch.startedAt - SystemClock.elapsedRealtime()
            // A transport failure while this instance holds the probe claim counts as a failed
            // probe.
            val authProbeFailed = code < 0 && authFailures > 0 && authValid
            if (retryWindowRemainingMs <= 0L) {
                pendingBatch = null
                backoffMs = 1000L
                clearInFlight()
                return@synchronized RetryWindowExpired
            }
            if (code == 401 || code == 403) {
                pendingBatch = null
                retryScheduled = false
                retryJob?.cancel()
                retryJob = null
                authSuspended = true
                clearInFlight()
                return@synchronized AuthenticationRejected
            }
            if (authProbeFailed) {
                pendingBatch = null
                authValid = false
                authRetryAtMs = maxOf(authRetryAtMs, QoeUploader.saturatedAdd(System.currentTimeMillis(), 30000L))
                clearInFlight()
                return@synchronized AuthProbeFailed
            }
            // batch.sequence serves as the attempt limit that attempts is compared against.
            if (QoeUploader.isRetryable(code, message) && batch.attempts >= batch.sequence) {
                pendingBatch = null
                backoffMs = 1000L
                clearInFlight()
                return@synchronized RetryAttemptsExhausted
            }
            // Example: a 503 answer with no hint and backoffMs 1000 waits backoffFunction(1000)
            // and raises backoffMs to the smaller of duration and 2000; with only 500 ms left in
            // the window, the wait is cut to 500.
            if (QoeUploader.isRetryable(code, message)) {
                pendingBatch = batch
                val retryAfterHintMs = retryAfterMs?.takeIf { it > 0L }
                var delayMs = retryAfterHintMs ?: backoffFunction(backoffMs)
                if (delayMs > retryWindowRemainingMs) {
                    delayMs = retryWindowRemainingMs
                }
                delayMs = delayMs.coerceAtLeast(1L)
                // Server hints do not grow the backoff.
                if (retryAfterHintMs == null) {
                    backoffMs = minOf(batch.duration, backoffMs * 2)
                }
                retryScheduled = true
                clearInFlight()
                return@synchronized ScheduleRetry(delayMs)
            }
            // Any other answer, including a 4xx not handled above, drops the batch as poison.
            if (code in 400..499) {
                backoffMs = 1000L
                clearInFlight()
                return@synchronized DropPoisonBatch
            }
            backoffMs = 1000L
            clearInFlight()
            return@synchronized DropPoisonBatch
        }
        // Side effects run after the lock is released, so store I/O, logging and the
        // onAuthSuspended callback never hold it.
        when (outcome) {
            DropPoisonBatch -> {
                // A failed store removal is ignored; the batch's timer is removed so deferJob does
                // not wait for a dropped batch.
                runCatching { store.removeBatch(batch.getSessionId()) }
                synchronized(lock) {
                    if (deferredUntil.remove(batch.getSessionId()) != null) {
                        scheduleDeferredFlush()
                    }
                }
                metrics.batchRejected.incrementAndGet()
                metrics.recordDropped(HttpRequestData.POISON_BATCH, batch.getEventCount())
                WhipHelper.logWarn("QoeUploader", "drop qoe poison batch: batchId=${batch.getSessionId()}, code=$code, message=${message.orEmpty()}")
                drainOutbox()
            }
            // The batch is counted as RETRY_EXPIRED and then parked for 30 s rather than
            // discarded.
            RetryWindowExpired -> {
                metrics.recordDropped(HttpRequestData.RETRY_EXPIRED, batch.getEventCount())
                deferBatch(batch, "retry window expired")
                drainOutbox()
            }
            RetryAttemptsExhausted -> {
                deferAttemptsExhausted(batch)
                drainOutbox()
            }
            AuthenticationRejected -> {
                // Computed before deferWithDelay, so the batch is parked until the new
                // authRetryAtMs.
                val suspension = suspendAuthentication()
                deferWithDelay(1L, batch)
                onAuthSuspended()
                metrics.logSnapshot("authentication_suspended")
                WhipHelper.logInfo("QoeUploader", "suspend qoe HTTP after authentication rejection: batchId=${batch.getSessionId()}, code=$code, failures=${suspension.failures}, until=${suspension.retryAtMs}")
                drainOutbox()
            }
            AuthProbeFailed -> {
                // No drain here; the probe job drains in 30 s.
                deferWithDelay(30000L, batch)
                scheduleAuthProbe(30000L)
            }
            is ScheduleRetry -> {
                metrics.batchRetry.incrementAndGet()
                WhipHelper.logInfo("QoeUploader", "retry qoe batch: batchId=${batch.getSessionId()}, code=$code, delayMs=${outcome.delayMs}")
                val finalDelayMs = outcome.delayMs
                // Replaces any previous retry job; retryScheduled stays true until the job clears
                // it, which keeps drainOutbox from starting another flight first.
                synchronized(lock) {
                    retryJob?.cancel()
                    retryScheduled = true
                    retryJob = scope.launch {
                        delay(finalDelayMs)
                        synchronized(lock) { retryScheduled = false }
                        drainOutbox()
                    }
                }
            }
        }
    }

    /**
     * Counts the batch as RETRY_ATTEMPTS_EXHAUSTED and parks it for 30 s.
     */
    private fun deferAttemptsExhausted(batch: QoeSession) {
        metrics.recordDropped(HttpRequestData.RETRY_ATTEMPTS_EXHAUSTED, batch.getEventCount())
        deferBatch(batch, "max attempts=${batch.attempts}")
    }

    /**
     * Loads at most one stored batch, and only when the send slot is free, nothing is pending and
     * uploads are not suspended. A loaded batch becomes pendingBatch with a fresh retry window. If
     * nothing is due, the store's next deadline is armed under "<store>".
     */
    fun restoreOutbox() {
        val shouldRestore =
            synchronized(lock) {
                if (isSuspended() || restoring || restoreRunning || closed || inFlight || paused || pendingBatch != null) {
                    false
                } else {
                    restoring = true
                    restoreRunning = true
                    true
                }
            }
        if (!shouldRestore) {
            return
        }
        val now = System.currentTimeMillis()
        runCatching { store.loadOutbox(now) }
            .onFailure { error ->
                WhipHelper.logWarn("QoeUploader", "restore qoe outbox failed: ${error.javaClass.simpleName}")
            }
            .getOrNull()
            ?.let { outboxBatch ->
                synchronized(lock) {
                    // Both the batch's timer and the store timer are removed, because the batch is
                    // now loaded.
                    deferredUntil.remove(outboxBatch.batchId)
                    deferredUntil.remove("<store>")
                    scheduleDeferredFlush()
                    // If flush filled the send slot meanwhile, the loaded batch is not installed
                    // here.
                    if (pendingBatch == null && !inFlight && !paused) {
                        pendingBatch =
                            // Restored batches carry only the stored payload, id and event count, and
                            // are flagged as held durably in the store.
                            QoeSession(
                                null,
                                QoeUploader.saturatedAdd(SystemClock.elapsedRealtime(), currentRetryCapMs()),
                                currentConcurrency(),
                                currentTimeoutMs(),
                                outboxBatch.payload,
                                SystemClock.elapsedRealtime(),
                                true,
                                outboxBatch.batchId,
                                outboxBatch.eventCount,
                            )
                    }
                    restoreRunning = false
                }
            }
            ?: run {
                val nextDeadlineMs =
                    runCatching { store.nextOutboxDelayMs(now) }
                        .onFailure { error ->
                            WhipHelper.logWarn("QoeUploader", "read qoe outbox deadline failed: ${error.javaClass.simpleName}")
                        }
                        .getOrNull()
                // Both flags are cleared here, so the next drain may query the store again.
                synchronized(lock) {
                    restoreRunning = false
                    restoring = false
                    if (nextDeadlineMs != null && enabled && !closed) {
                        deferUntil((nextDeadlineMs - now).coerceAtLeast(1L), "<store>")
                    }
                }
            }
    }

    /**
     * Needs a non-empty records list, because first() throws on an empty one; flush calls it only
     * with records. The install id comes from the first record, falling back to the provider, cast
     * to String, when that id is empty.
     */
    fun createBatch(records: List<QoeQueuedRecord>): QoeBatch {
        return QoeBatch(
            batchId = sessionIdProvider.invoke(),
            appPackage = appInfo.packageId,
            appName = appInfo.appName,
            appVersion = appInfo.appVersion,
            sdkVersion = sdkVersion,
            installId = records.first().installId.ifEmpty { installIdProvider.invoke() as String },
            sentTs = System.currentTimeMillis(),
            events = ArrayList<Any>(records),
        )
    }

    /**
     * Callers hold lock; flight ids increase by one on each call.
     */
    private fun beginInFlight(batch: QoeSession): Flight {
        val flightId = sequence++
        inFlight = true
        inFlightId = flightId
        inFlightBatch = batch
        return Flight(flightId, batch)
    }

    /**
     * Cancels every job and disables flushing without setting closed. An in-flight batch goes back
     * to pendingBatch and its flight is cleared, so a late answer fails the flight-id check and is
     * ignored.
     */
    fun stop() {
        synchronized(lock) {
            enabled = false
            pollJob?.cancel()
            pollJob = null
            uploadJob?.cancel()
            uploadJob = null
            retryJob?.cancel()
            retryJob = null
            retryScheduled = false
            deferJob?.cancel()
            deferJob = null
            deferDeadline = null
            active = false
            authProbeJob?.cancel()
            authProbeJob = null
            if (inFlight) {
                pendingBatch = inFlightBatch ?: pendingBatch
                clearInFlight()
            }
        }
    }

    /**
     * Callers hold lock.
     */
    fun clearInFlight() {
        inFlight = false
        inFlightBatch = null
        inFlightId = 0L
    }

    /**
     * Runs on scope. Auth state is refreshed first so isSuspended is current, and restore may fill
     * pendingBatch before the choice is made. sendBatch runs outside the lock.
     */
    fun drainOutbox() {
        scope.launch {
            refreshAuthState()
            restoreOutbox()
            val flight =
                synchronized(lock) {
                    // With no pending batch, an in-memory deferred batch whose wait is over goes
                    // next.
                    val next = if (inFlight || isSuspended() || retryScheduled) null else pendingBatch ?: takeDueDeferred()
                    if (next == null) {
                        null
                    } else {
                        pendingBatch = null
                        beginInFlight(next)
                    }
                }
            if (flight != null) {
                sendBatch(this@QoeUploader, flight)
            }
        }
    }

    /** The upload half of refresh(): true when batches are also flushed every upload interval. */
    val periodicUpload = uploadIntervalMs > 0L

    /** The periodic flush loop started by refresh(); cancelled by stop(). */
    var uploadJob: Job? = null

    /** When set, the next record queued flushes at once (armed by scheduleNext on an empty outbox). */
    var flushOnNextEnqueue = false

    /** Flushes every upload interval (policy value, clamped to 1..60 s) until cancelled. */
    suspend fun runUploadLoop() {
        while (true) {
            // The interval is reread on each pass; example: 500 becomes 1000, and 120000 becomes
            // 60000. The loop ends only when cancellation reaches delay.
            delay((uploadIntervalProvider() as Number).toLong().coerceIn(1_000L, 60_000L))
            flush()
        }
    }

    /**
     * Callers hold lock. Records already queued are flushed now; with none, the first record
     * queued after this flushes at once.
     */
    fun scheduleNext() {
        if (outbox.isEmpty()) {
            flushOnNextEnqueue = true
        } else {
            scope.launch { flush() }
        }
    }

    /**
     * Packs up to the policy batch size of queued records into one batch, encodes it once and
     * stores it durably before sending. Records stay queued while stopped, closed or while the
     * network is known to be down. A stored batch that finds the send slot taken waits in the store
     * for restoreOutbox; one the store refused waits in memory.
     */
    fun flush() {
        // Only an explicit false stops the flush; null, meaning unknown, goes ahead.
        if (networkAvailableProvider() == false) return
        val records = synchronized(lock) {
            if (closed || !enabled) return
            // Example: a batch size of 0 polls 1 record, and 100 polls 64.
            outbox.poll((batchSizeSupplier() as Number).toInt().coerceIn(1, 64))
        }
        if (records.isNotEmpty()) {
            val now = System.currentTimeMillis()
            val elapsed = SystemClock.elapsedRealtime()
            val batch = QoeSession(
                createBatch(records), saturatedAdd(elapsed, currentRetryCapMs()), currentConcurrency(),
                currentTimeoutMs(), null, elapsed, false, null, 0
            )
            // The encoded payload is cached in sessionId, which sendBatch reuses; an encode
            // failure drops the polled records as poison.
            batch.sessionId = try {
                encoder.encodeBatch(requireNotNull(batch.context))
            } catch (error: Throwable) {
                metrics.recordDropped(QoeDropReason.POISON_BATCH, records.size)
                WhipHelper.logWarn("QoeUploader", "encode qoe batch failed: ${error.message}")
                return
            }
            // flagged records whether the store accepted the batch; a store error counts as not
            // accepted.
            batch.flagged = runCatching { store.enqueueBatch(batch.buildSummary(now)) }
                .onFailure { error -> WhipHelper.logWarn("QoeUploader", "store qoe batch failed: ${error.javaClass.simpleName}") }
                .getOrDefault(false)
            synchronized(lock) {
                // A stored batch that finds the slot taken is left in the store only; an unstored
                // one goes into memory, and the oldest entries past 32 are dropped and counted.
                if (pendingBatch == null && !inFlight) {
                    pendingBatch = batch
                } else if (!batch.flagged) {
                    deferredBatches[batch.getSessionId()] = batch
                    while (deferredBatches.size > 32) {
                        val oldest = deferredBatches.entries.first()
                        deferredBatches.remove(oldest.key)
                        metrics.recordDropped(QoeDropReason.RETRY_EXPIRED, oldest.value.getEventCount())
                    }
                }
            }
        }
        // Runs even when no records were polled, so every flush also triggers a send attempt.
        drainOutbox()
    }

    /** Callers hold lock. Removes and returns the first in-memory deferred batch that is due. */
    fun takeDueDeferred(): QoeSession? {
        // Takes the first due entry in insertion order, which is not necessarily the one with the
        // earliest deadline.
        val now = SystemClock.elapsedRealtime()
        val entry = deferredBatches.entries.firstOrNull { it.value.lastActive <= now } ?: return null
        deferredBatches.remove(entry.key)
        return entry.value
    }

    /** The batch now in flight, or null when none is. */
    fun currentFlight(): Flight? = synchronized(lock) { inFlightBatch?.takeIf { inFlight }?.let { Flight(inFlightId, it) } }

    /** A 2xx answer for [flight]: the success steps of BatchUploadLambda (kind 1) run on [body]. */
    fun onUploaded(flight: Flight, body: String?) {
        BatchUploadLambda(this, flight, body, null, 1).invoke(null, null)
    }

    companion object {
        private val jitter = BackoffJitter()
        /**
         * Four suspension steps of 10, 20, 40 and 60 minutes, indexed by failure count; later
         * failures reuse the last step.
         */
        private val BACKOFF_DELAYS_MS: LongArray = longArrayOf(600000L, 1200000L, 2400000L, 3600000L)

        /**
         * Clamps to Long.MAX_VALUE instead of wrapping, for non-negative b; example: MAX minus 5
         * plus 10 gives MAX.
         */
        private fun saturatedAdd(a: Long, b: Long): Long = if (a > Long.MAX_VALUE - b) Long.MAX_VALUE else a + b

        /**
         * Retryable answers are 408, 409 only with the batch_in_progress message, 425, 429, any
         * negative transport code and every 5xx; a 409 with any other message is dropped.
         */
        private fun isRetryable(code: Int, message: String?): Boolean =
            code == 408 || message == "batch_in_progress" && code == 409 || code == 425 || code == 429 || code < 0 || code >= 500

        /**
         * Reuses the cached payload, or encodes it and caches the result. An encode failure is
         * reported as 400, and an oversize payload as 413; neither is retryable, so both drop the
         * batch. Under the lock it confirms the flight is still current and counts the attempt
         * before uploading.
         */
        fun sendBatch(uploader: QoeUploader, flight: Flight) {
            val payload =
                try {
                    flight.prepared.sessionId
                        ?: uploader.encoder.encodeBatch(requireNotNull(flight.prepared.context)).also { encoded ->
                            flight.prepared.sessionId = encoded
                        }
                } catch (error: Throwable) {
                    WhipHelper.logWarn("QoeUploader", "encode qoe batch failed: ${error.message}")
                    uploader.handleResult(
                        flightId = flight.id,
                        batch = flight.prepared,
                        code = 400,
                        message = "encode failed: ${error.message.orEmpty()}",
                        retryAfterMs = null,
                    )
                    return
                }
            // Size is measured in UTF-8 bytes, not characters.
            if (payload.toByteArray(Charsets.UTF_8).size > 131072) {
                uploader.handleResult(
                    flightId = flight.id,
                    batch = flight.prepared,
                    code = 413,
                    message = "payload_too_large",
                    retryAfterMs = null,
                )
                return
            }
            val terminalAttemptExhausted =
                synchronized(uploader.lock) {
                    if (uploader.inFlightId != flight.id || !uploader.inFlight) {
                        return
                    }
                    // attempts is incremented before each send, so it counts sends started.
                    if (flight.prepared.attempts >= flight.prepared.sequence) {
                        uploader.backoffMs = 1000L
                        uploader.clearInFlight()
                        true
                    } else {
                        flight.prepared.attempts++
                        false
                    }
                }
            if (terminalAttemptExhausted) {
                uploader.deferAttemptsExhausted(flight.prepared)
                uploader.drainOutbox()
                return
            }
            // Ensures handleResult runs at most once per send, even when the transport both calls
            // back and throws.
            val finished = AtomicBoolean(false)
            runCatching {
                (uploader.sender.runtime.transport as QoeHttpTransport).upload(payload) { response ->
                    if (finished.compareAndSet(false, true)) {
                        uploader.handleResult(
                            flightId = flight.id,
                            batch = flight.prepared,
                            code = response.code,
                            message = response.message,
                            retryAfterMs = response.retryAfterMs,
                        )
                    }
                }
            }.onFailure { error ->
                if (finished.compareAndSet(false, true)) {
                    // Reported from a new coroutine as code -1, which isRetryable treats as
                    // retryable.
                    uploader.scope.launch {
                        uploader.handleResult(
                            flightId = flight.id,
                            batch = flight.prepared,
                            code = -1,
                            message = error.message,
                            retryAfterMs = null,
                        )
                    }
                }
            }
        }
    }

}

/*
 * Runs a step chosen by mode. Mode 0 tests for a non-final value, mode 1 runs one drain pass of a
 * QoeUploader, and other modes invoke a DeferredAction. The drain pass decides under the uploader
 * lock what to do: resume a due pending or stored batch, build a new batch from queued events,
 * schedule a delayed flush, or schedule retries. It reports an expired batch and starts the chosen
 * upload only after releasing the lock. A new batch is encoded and persisted outside the lock. The
 * lock is then taken again to start, park, drop or retry the batch.
 */
package app.media

import android.os.SystemClock
import app.qoe.DelayedFlush
import app.qoe.DrainStep
import app.qoe.DropReason
import app.qoe.NewBatch
import app.qoe.NothingToDo
import qoe.QoeBatch
import qoe.QoeUploader
import app.qoe.ResumeBatch
import app.qoe.RetrySoon
import app.qoe.StartUpload
import app.qoe.UploadAttempt
import app.rtc3.WhipHelper
import app.tasks.DeferredAction
import kotlinx.coroutines.launch

class SuspendStep(
    val source: Any?,
    val mode: Int,
) : suspend (Any?) -> Any? {
        override suspend fun invoke(value: Any?): Any? {
            return when (mode) {
                // True for any value that is not a FinalFailure, including null.
                0 -> value !is FinalFailure
                1 -> {
                    drainUploader(source as QoeUploader)
                    Unit
                }
                else -> {
                    (source as DeferredAction).invoke()
                    Unit
                }
            }
        }

        /**
         * Each call drops at most one expired batch and starts at most one upload.
         */
        private fun drainUploader(uploader: QoeUploader) {
            uploader.beforeDrain()
            uploader.onDrain()
            var expired: QoeBatch? = null
            // The block returns the step to run after unlocking, or null when nothing starts now;
            // an expired batch is kept in expired and reported later.
            val step: DrainStep? = synchronized(uploader.lock) {
                // If the uploader is not running or any of these flags is set, the pass ends with
                // no step and nothing changes.
                if (!uploader.running || uploader.closed || uploader.halted || uploader.preparing ||
                    uploader.inFlight || uploader.flushScheduled
                ) {
                    return@synchronized null
                }
                val now = SystemClock.elapsedRealtime()
                val pending = uploader.pendingBatch
                // The pending batch is taken out first; it is put back only if it is not yet due
                // or the uploader is busy, and it is started directly if it is due and the
                // uploader is idle.
                if (pending != null) {
                    uploader.pendingBatch = null
                    if (now >= pending.deadline) {
                        // The pending batch ran out of retry time; it is reported after the lock is released.
                        uploader.retryDelayMs = 1000L
                        expired = pending
                    } else if (now < pending.nextAttemptAt) {
                        uploader.pendingBatch = pending
                    } else if (!uploader.isBusy()) {
                        return@synchronized ResumeBatch(uploader.startAttempt(pending))
                    } else {
                        uploader.pendingBatch = pending
                    }
                }
                // Stored batches are scanned only while nothing has expired; the first expired
                // batch is removed for reporting, and the first due batch is started if the
                // uploader is idle.
                val iterator = uploader.storedBatches.entries.iterator()
                while (expired == null && iterator.hasNext()) {
                    val batch = iterator.next().value
                    if (now >= batch.deadline) {
                        iterator.remove()
                        expired = batch
                        break
                    }
                    if (now >= batch.nextAttemptAt && !uploader.isBusy()) {
                        iterator.remove()
                        val id = batch.id()
                        // The schedule is refreshed only if the id had a scheduled entry.
                        if (uploader.scheduledIds.remove(id) != null) {
                            uploader.refreshSchedule()
                        }
                        return@synchronized ResumeBatch(uploader.startAttempt(batch))
                    }
                }
                // When uploads are not allowed, stale queued events are pruned and a flush is set
                // for 30000 ms later, unless there is no pending batch and the queue is empty.
                if (uploader.canUpload() == false) {
                    uploader.queue.prune(now, uploader.retryWindowMs())
                    if (uploader.pendingBatch == null) {
                        val size = synchronized(uploader.queue.lock) {
                            uploader.queue.events.size
                        }
                        if (size <= 0) {
                            return@synchronized null
                        }
                    }
                    // Any earlier flush job is cancelled, so only one delayed flush exists; while
                    // flushScheduled stays set, every drain pass stops at the guard.
                    uploader.flushJob?.cancel(null)
                    uploader.flushScheduled = true
                    uploader.flushJob = uploader.scope.launch(block = DelayedFlush(uploader, 30000L, 1))
                } else {
                    // The batch size is clamped to 1..64: a maximum of 0 still takes 1 event, and
                    // a maximum of 100 takes 64.
                    val events = uploader.queue.take(
                        uploader.maxBatchSize().coerceIn(1, 64),
                        now,
                        uploader.retryWindowMs(),
                    )
                    if (events.isNotEmpty()) {
                        // Setting preparing under the lock makes concurrent drains stop at the
                        // guard while the batch is built outside it.
                        uploader.preparing = true
                        return@synchronized NewBatch(events)
                    }
                    // With no new events, retries are scheduled for the pending batch and for the
                    // earliest stored batch; each delay is at least 1 ms, so nextAttemptAt 5000
                    // with now 5200 gives a delay of 1.
                    val waiting = uploader.pendingBatch
                    if (waiting != null) {
                        val id = waiting.id()
                        val delay = waiting.nextAttemptAt - now
                        uploader.scheduleRetry(if (delay < 1L) 1L else delay, id)
                    }
                    val nextAttemptAt = uploader.storedBatches.values.minOfOrNull { it.nextAttemptAt }
                    if (nextAttemptAt != null) {
                        val delay = nextAttemptAt - now
                        uploader.scheduleRetry(if (delay < 1L) 1L else delay, "<memory>")
                    }
                }
                null
            }
            // The expired batch is counted and dropped outside the lock.
            val dropped = expired
            if (dropped != null) {
                uploader.stats.record(DropReason.RETRY_EXPIRED, dropped.eventCount())
                uploader.drop(dropped, "retry window expired")
            }
            // A resumed batch, pending or stored, already has its attempt started under the lock
            // and only needs uploading.
            if (step is ResumeBatch) {
                uploader.upload(step.attempt)
            } else if (step is NewBatch) {
                val batch: QoeBatch
                // If building or encoding fails, preparing is cleared, the events are counted as
                // dropped and scheduleNext is called.
                try {
                    val payload = uploader.buildPayload(step.events)
                    val body = uploader.encoder.encode(payload)
                    val expiresAt = QoeUploader.expiryFrom(SystemClock.elapsedRealtime(), uploader.retryWindowMs())
                    val maxAttempts = uploader.maxAttempts()
                    val backoffMs = uploader.initialBackoffMs()
                    val createdAt = SystemClock.elapsedRealtime()
                    batch = QoeBatch(payload, expiresAt, maxAttempts, backoffMs, body, createdAt)
                } catch (e: Throwable) {
                    synchronized(uploader.lock) {
                        uploader.preparing = false
                    }
                    uploader.stats.record(DropReason.PREPARATION_FAILED, step.events.size)
                    uploader.stats.failures.incrementAndGet()
                    WhipHelper.logWarn("QoeUploader", "prepare qoe batch failed: " + e.javaClass.simpleName)
                    uploader.scheduleNext()
                    return
                }
                // Persisting is best effort; if save throws, persisted is not assigned and the
                // batch continues in memory.
                try {
                    batch.persisted = uploader.store.save(batch.toRecord(System.currentTimeMillis()))
                } catch (e: Throwable) {
                    WhipHelper.logWarn(
                        "QoeUploader",
                        "persist qoe batch failed, continue in memory: " + e.javaClass.simpleName,
                    )
                }
                var attempt: UploadAttempt? = null
                var expiredNow = false
                var deleteStored = false
                var retrySoon = false
                // The state may have changed while the batch was being prepared, so it is checked
                // again in this order: closed, not running, past the deadline, busy, otherwise
                // start.
                synchronized(uploader.lock) {
                    uploader.preparing = false
                    if (uploader.closed) {
                        deleteStored = batch.persisted
                    } else if (!uploader.running) {
                        // While the uploader is stopped, the batch is parked for the next drain:
                        // as pendingBatch, or with the stored batches when one already waits there.
                        if (uploader.pendingBatch == null) uploader.pendingBatch = batch
                        else uploader.storedBatches[batch.id()] = batch
                    } else if (SystemClock.elapsedRealtime() >= batch.deadline) {
                        expiredNow = true
                    } else if (uploader.isBusy()) {
                        retrySoon = true
                    } else {
                        attempt = uploader.startAttempt(batch)
                    }
                }
                if (expiredNow) {
                    uploader.stats.record(DropReason.RETRY_EXPIRED, batch.eventCount())
                    uploader.drop(batch, "retry window expired")
                    uploader.scheduleNext()
                }
                if (deleteStored) {
                    // The uploader was closed meanwhile, so the stored copy is no longer needed.
                    runCatching {
                        val id = batch.id()
                        uploader.store.delete(System.currentTimeMillis(), id)
                    }
                }
                val started = attempt
                // Only a busy uploader or a started attempt leads to more work; an expired, parked
                // or closed batch ends with NothingToDo.
                val outcome: DrainStep = if (retrySoon) {
                    uploader.retryLater(1L, batch)
                    RetrySoon
                } else if (started != null) {
                    StartUpload(started)
                } else {
                    NothingToDo
                }
                if (outcome is StartUpload) {
                    uploader.upload(outcome.attempt)
                } else if (outcome == RetrySoon) {
                    uploader.scheduleNext()
                }
            }
        }
    }

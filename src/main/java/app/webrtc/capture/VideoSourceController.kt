/*
 * Keeps at most one source entry current and moves it toward the desired source, which comes from
 * the graph and the external, camera and closed flags. reconcile compares the current entry
 * against that target and retires it if it no longer matches. When no entry exists, reconcile
 * creates a producer and a STARTING entry, which becomes ACTIVE through the start callback. A
 * retired entry becomes RETIRING, then is either stopped (its statistics are added to the totals
 * and meta is cleared) or QUARANTINED after a 10 second timeout. Every change ends in
 * publishState, which stores a PipelineView and schedules the listener, guarded by the generation.
 */
package app.webrtc.capture

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLongArray
import java.util.concurrent.atomic.AtomicReference
import media.SourceError
import app.rtc3.ErrorReason
import app.rtc3.StatusCode
import kotlinx.coroutines.DisposableHandle
import pipeline.SourceEntry

/** VideoSourceController selects the video source, drives its producer and publishes the resulting status. */
class VideoSourceController(
    val scheduler: (() -> Unit) -> Unit,
    private val timer: (Long, () -> Unit) -> DisposableHandle,
    private val stateListener: (FrameSnapshot) -> Unit,
    private val retryTrigger: () -> Unit,
    val onWarning: (ExternalVideoWarning) -> Unit
) {
    /**
     * Graph the next producer is created from. An entry matches only while its graph's video
     * source is this graph's source, compared by identity; invalidateSource clears it.
     */
    var graph: SourceGraph? = null

    /** Hears each published status; dropped on release. */
    var listener: ((FrameSnapshot) -> Unit)? = stateListener

    /** Fired once an active external entry has a frame; dropped on release. */
    var callback: (() -> Unit)? = retryTrigger

    /** Set once a producer has been started; cleared on release. */
    var started = false

    var pendingMeta: Any? = null

    /**
     * The single current entry. Producer callbacks compare against it by identity and do nothing
     * once it has been replaced or cleared.
     */
    var meta: SourceEntry? = null

    /**
     * Together with cameraRequested, decides effectiveType; external selection takes precedence
     * over the camera.
     */
    var externalEnabled = false

    var cameraRequested = false

    var businessMuted = false

    /**
     * Overrides everything else: effectiveType becomes NONE, the phase becomes CLOSED and the
     * graph source is marked inactive.
     */
    var closed = false

    /**
     * Graph source, type and extra of the last failed start. reconcile will not retry the same
     * combination on the same graph until invalidateSource clears it.
     */
    var lastAttempt: LastAttempt? = null

    /**
     * Error put into the published status; when no entry is active or switching, a non-null value
     * makes the phase FAILED.
     */
    var errorMessage: SourceError? = null

    /**
     * Sum of capturedFrames from the inputs of stopped entries, published as retiredFrames.
     */
    var totalBytes = 0L

    /**
     * Last non-null frameError of a stopped input; a later stop with no error leaves it unchanged.
     */
    var inputError: SourceError? = null

    /**
     * Starts at 1 and grows with each invalidateSource; publishState captures it so that status
     * deliveries queued before the bump are skipped.
     */
    var gen: Long = 1

    /** [gen], [meta] and [retire] as the session release (SessionReleaseTask) names them. */
    var generation: Long
        get() = gen
        set(value) { gen = value }
    val currentEntry: SourceEntry? get() = meta
    fun detach(entry: SourceEntry) = retire(entry)

    var adminAllowed = true

    /**
     * Drop counts accumulated from stopped inputs, keyed by DropReason and matched to snapshot
     * maps by the enum name.
     */
    private var reason: Map<DropReason, Long> = emptyMap()

    /**
     * Last fallback in buildStatus's error precedence.
     */
    val failure = AtomicReference<ErrorReason?>()

    val disabledWarningSent = AtomicBoolean()

    val missingSourceWarned = AtomicBoolean()

    /**
     * One counter per StatusCode ordinal; buildStatus reads ACCEPTED and the DeliveryOutcome
     * ordinals from it.
     */
    val outcomeCounts = AtomicLongArray(StatusCode.entries.size)

    /**
     * Volatile so that buildStatus on any thread sees the last stored view. Initially it shows no
     * source, WAITING, and is blocked by USER_VIDEO_DISABLED.
     */
    @Volatile
    var state: PipelineView = PipelineView(
        snapshot = FrameSnapshot(
            externalSelected = false,
            desiredSource = SourceType.NONE,
            actualSource = SourceType.NONE,
            phase = VideoPhase.WAITING,
            publishBlockers = setOf(PublishBlocker.USER_VIDEO_DISABLED),
            firstFrameDelivered = false,
            error = null
        ),
        input = null,
        statsInput = null,
        retiredFrames = 0L,
        retiredDrops = emptyMap(),
        retiredFrameError = null
    )

    /**
     * Example: closed=false, externalEnabled=true and cameraRequested=true give EXTERNAL;
     * closed=true gives NONE whatever the other flags are.
     */
    val effectiveType: SourceType
        get() = when {
            closed -> SourceType.NONE
            externalEnabled -> SourceType.EXTERNAL
            cameraRequested -> SourceType.CAMERA
            else -> SourceType.NONE
        }

    /** onEntryStarted records a failed start of the current entry and retires it. */
    fun onEntryStarted(entry: SourceEntry, error: SourceError) {
        // Late timeouts or failures for an entry that is no longer current are ignored.
        if (meta !== entry) return
        // Only an entry that is still starting counts as failed; a late timeout on an ACTIVE or
        // retiring entry does nothing.
        if (entry.state == EntryState.STARTING) {
            // Recorded so that the reconcile run after retirement does not immediately retry the
            // same source.
            lastAttempt = LastAttempt(entry.graph.getVideoSource(), entry.sourceType, entry.extra)
            errorMessage = error
            retire(entry)
            publishState()
        }
    }

    /** onEntryStopped detaches the current entry and adds the statistics of its input to the totals. */
    fun onEntryStopped(entry: SourceEntry) {
        // The stop callback of an entry that has since been replaced is ignored.
        if (meta !== entry) return

        entry.timeout?.dispose()
        entry.timeout = null

        // A cancel failure is ignored so that the statistics below are still collected.
        runCatching { entry.producer.cancel() }

        val snapshot = entry.producer.input?.snapshot()
        if (snapshot != null) {
            totalBytes += snapshot.capturedFrames
            // Example: totals {STALE_FRAME: 2} plus snapshot {"STALE_FRAME": 3} give 5; a reason
            // missing on either side counts as 0.
            reason = DropReason.entries.associateWith { dropReason ->
                (reason[dropReason] ?: 0L) + (snapshot.droppedFrames[dropReason.name] ?: 0L)
            }
            val error = snapshot.frameError
            if (error != null) {
                inputError = error
            }
        }

        // Clearing meta lets the reconcile that follows create a new entry.
        meta = null
    }

    /** invalidateSource starts a new generation, retires the current entry and reconciles. */
    fun invalidateSource() {
        // Bumping the generation stops listener tasks queued earlier from delivering their status.
        gen++
        pendingMeta = null
        graph = null
        lastAttempt = null
        val current = meta
        // A quarantined entry keeps its TIMEOUT error visible.
        if (current?.state != EntryState.QUARANTINED) {
            errorMessage = null
        }
        if (current != null) {
            // retire leaves RETIRING and QUARANTINED entries as they are; a replacement comes only
            // after the stop callback clears meta.
            retire(current)
        }
        reconcile()
    }

    private fun matchesDesired(entry: SourceEntry): Boolean {
        // An entry matches when its graph source is the same object, its type equals
        // effectiveType, and a SCREEN entry has no extra.
        val type = entry.sourceType
        return entry.graph.getVideoSource() === graph?.getVideoSource() && type == effectiveType &&
            (type != SourceType.SCREEN || entry.extra == null)
    }

    /** maybeNotifyReady fires the retry trigger once for an active external entry that has received a frame. */
    fun maybeNotifyReady(entry: SourceEntry) {
        // Fires only after both the start callback and the first frame, whichever comes second;
        // readyReported limits it to once per entry.
        if (meta === entry && entry.state == EntryState.ACTIVE && matchesDesired(entry) && !closed &&
            entry.frameReceived && !entry.readyReported && entry.sourceType == SourceType.EXTERNAL
        ) {
            entry.readyReported = true
            callback?.invoke()
        }
    }

    /** publishState stores the current state and hands the resulting status to the listener. */
    fun publishState() {
        val current = meta
        // activeEntry is null when the entry is not ACTIVE, no longer matches, or the controller
        // is closed.
        val activeEntry =
            if (current != null && current.state == EntryState.ACTIVE && matchesDesired(current) && !closed) current else null

        val screenActive = activeEntry?.sourceType == SourceType.SCREEN
        val blockers = LinkedHashSet<PublishBlocker>()
        if (!cameraRequested && !screenActive) {
            blockers.add(PublishBlocker.USER_VIDEO_DISABLED)
        }
        if (businessMuted) {
            blockers.add(PublishBlocker.BUSINESS_MUTED)
        }
        if (!adminAllowed) {
            blockers.add(PublishBlocker.ADMIN_DENIED)
        }

        val externalEntry = if (activeEntry?.sourceType == SourceType.EXTERNAL) activeEntry else null
        // An input is published only when its snapshot carries a token.
        val inputSnapshot = externalEntry?.producer?.input?.let { input ->
            val identity = input.snapshot().token
            if (identity != null) Input(input, identity) else null
        }

        val desired = effectiveType
        val entryState = current?.state
        // Order matters: a STARTING entry with an error shows SWITCHING rather than FAILED, and
        // closed wins over everything.
        val videoPhase = when {
            closed -> VideoPhase.CLOSED
            entryState == EntryState.QUARANTINED -> VideoPhase.FAILED
            entryState == EntryState.RETIRING || entryState == EntryState.STARTING -> VideoPhase.SWITCHING
            externalEnabled && desired == SourceType.SCREEN -> VideoPhase.SUSPENDED
            activeEntry != null -> VideoPhase.READY
            errorMessage != null -> VideoPhase.FAILED
            else -> VideoPhase.WAITING
        }

        val rawLocal = FrameSnapshot(
            externalSelected = externalEnabled,
            desiredSource = desired,
            actualSource = current?.sourceType ?: SourceType.NONE,
            phase = videoPhase,
            publishBlockers = blockers.toSet(),
            firstFrameDelivered = activeEntry != null && activeEntry.frameReceived,
            error = errorMessage
        )

        state = PipelineView(
            snapshot = rawLocal,
            input = inputSnapshot,
            statsInput = current?.producer?.input,
            retiredFrames = totalBytes,
            retiredDrops = reason,
            retiredFrameError = inputError
        )

        // The graph source is active only when nothing blocks publishing and the controller is
        // open.
        graph?.setSourceActive(!closed && blockers.isEmpty())

        // The status is built now but delivered later through the scheduler; the captured
        // generation drops it if invalidateSource ran in between.
        val status = buildStatus()
        val generation = gen
        scheduler {
            if (generation == gen) {
                listener?.invoke(status)
            }
        }
    }

    /** quarantine gives up on an entry whose producer did not stop in time. */
    fun quarantine(entry: SourceEntry) {
        entry.timeout?.dispose()
        entry.timeout = null
        // The entry stays current, because reconcile neither retires nor replaces a non-null
        // entry. It leaves only when its producer's stop callback finally calls onEntryStopped.
        entry.state = EntryState.QUARANTINED
        errorMessage = SourceError.TIMEOUT
        publishState()
    }

    /** reconcile retires an entry that no longer matches the desired source, or starts a producer for it. */
    fun reconcile() {
        // While an entry exists, reconcile only retires it and publishes; creation waits until
        // onEntryStopped clears meta.
        val current = meta
        if (current != null) {
            if (!matchesDesired(current)) {
                val entryState = current.state
                if (entryState != EntryState.RETIRING && entryState != EntryState.QUARANTINED) {
                    retire(current)
                }
            }
            publishState()
            return
        }

        val type = effectiveType
        val currentGraph = graph
        if (type != SourceType.NONE && currentGraph != null && !closed) {
            val attempt = lastAttempt
            // The same source already failed on this graph; wait for a change instead of retrying.
            if (attempt != null && attempt.graphKey === currentGraph.getVideoSource() && attempt.sourceType == type && attempt.extra == null) {
                publishState()
                return
            }
            val producer = try {
                currentGraph.createFrameProducer(type, null)
            } catch (e: Exception) {
                // Recording the failure makes the check above block an immediate repeat.
                lastAttempt = LastAttempt(currentGraph.getVideoSource(), type, null)
                errorMessage = SourceError.INTERNAL
                if (type == SourceType.SCREEN) {
                    // The recursive call finds this lastAttempt matching and only publishes.
                    reconcile()
                } else {
                    publishState()
                }
                return
            }
            val entry = SourceEntry(currentGraph, type, null, producer, EntryState.STARTING)
            meta = entry
            started = true
            producer.setReadyCallback {
                entry.frameReceived = true
                publishState()
                maybeNotifyReady(entry)
            }
            // Any state change reported by the producer retires the entry.
            producer.setOnStateChanged { retire(entry) }
            // Published as SWITCHING before the producer starts.
            publishState()
            // The producer has 10 seconds to start; otherwise onEntryStarted records TIMEOUT.
            entry.timeout = timer(10000L) { onEntryStarted(entry, SourceError.TIMEOUT) }
            try {
                producer.start {
                    // Ignored if the entry was replaced, or if it was retired or timed out first.
                    if (meta === entry && entry.state == EntryState.STARTING) {
                        entry.timeout?.dispose()
                        entry.timeout = null
                        entry.state = EntryState.ACTIVE
                        publishState()
                        maybeNotifyReady(entry)
                    }
                }
                return
            } catch (e: Exception) {
                // A synchronous throw from start is handled like a failed start.
                onEntryStarted(entry, SourceError.INTERNAL)
                return
            }
        }
        // No source is wanted, no graph is set, or the controller is closed: the state is only
        // published.
        publishState()
    }

    /** Disposes the timeout of the current entry, so no start failure or quarantine fires later. */
    fun cancelTimers() {
        val entry = meta ?: return
        entry.timeout?.dispose()
        entry.timeout = null
    }

    /** retire marks an entry as terminating, stops its producer, and quarantines it on timeout. */
    fun retire(entry: SourceEntry) {
        val entryState = entry.state
        val producer = entry.producer
        // Repeat calls on a retiring or quarantined entry do nothing.
        if (entryState != EntryState.RETIRING && entryState != EntryState.QUARANTINED) {
            // Disposes the start timeout so that it cannot report a failure after retirement.
            entry.timeout?.dispose()
            entry.state = EntryState.RETIRING
            // Published before stopping so that the status shows SWITCHING.
            publishState()
            try {
                producer.cancel()
            } catch (e: Exception) {
                errorMessage = SourceError.INTERNAL
            }
            // The producer has 10 seconds to stop before quarantine.
            entry.timeout = timer(10000L) { quarantine(entry) }
            try {
                producer.stopInput {
                    onEntryStopped(entry)
                    reconcile()
                }
            } catch (e: Exception) {
                // quarantine also disposes the timer that was just set.
                quarantine(entry)
            }
        }
    }

    /** buildStatus combines the stored state with the live input snapshot and the delivery counters. */
    fun buildStatus(): FrameSnapshot {
        // state is read once so that every field comes from the same stored view.
        val currentState = state
        val snapshot = currentState.statsInput?.snapshot()
        val localFlags = currentState.snapshot
        val accepted = outcomeCounts.get(StatusCode.ACCEPTED.ordinal)
        // Example: retiredFrames 100 plus live capturedFrames 20 gives 120; with no input, the
        // live part counts as 0.
        val total = currentState.retiredFrames + (snapshot?.capturedFrames ?: 0L)
        val drops = DropReason.entries.associateWith { dropReason ->
            (currentState.retiredDrops[dropReason] ?: 0L) + (snapshot?.droppedFrames?.get(dropReason.name) ?: 0L)
        }
        val pending = snapshot?.queuedFrames ?: 0
        // Error precedence: the live snapshot's error, then the stored input error, then failure.
        val error = snapshot?.frameError ?: currentState.retiredFrameError ?: failure.get()
        val rejected = DeliveryOutcome.entries
            .filter { it != DeliveryOutcome.ACCEPTED }
            .associateWith { outcomeCounts.get(it.ordinal) }

        return FrameSnapshot(
            localFlags.externalSelected,
            localFlags.desiredSource,
            localFlags.actualSource,
            localFlags.phase,
            localFlags.publishBlockers,
            localFlags.firstFrameDelivered,
            accepted,
            total,
            rejected,
            localFlags.error,
            drops,
            pending,
            error
        )
    }
}

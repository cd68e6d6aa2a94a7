/*
 * Turns one media session's periodic samples, startup events and failures into QoE records, and
 * sends every record to the reporter through emit. recordSample first flushes failures that are
 * due. It then builds a period report under sampleLock: send, receive and window quality are
 * graded with the policy held by qualityRules, and eligible window grades are folded into
 * per-grade totals and windowStats, from which the worst quality is chosen. recordFailure
 * coalesces repeats of a failure id into one pending entry per 30-second window, and scheduler
 * callbacks and flushPendingFailures later report the suppressed counts. emit merges session,
 * network, codec and caller fields, assigns a sequence number and raises the persisted snapshot
 * sequence.
 */
package qoe

import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import codec.CodecTracker
import crypto2.SnapshotStore
import app.tagged.TaggedDelegate
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Record timestamps are startTs plus the time elapsed on the elapsedRealtime clock since
 * startRealtimeMs. The scheduler is given a delay in milliseconds and a callback.
 */
class QoeSession2(
    val sessionId: String,
    private val config: QoeSessionParams,
    userId: String?,
    roomId: String?,
    deviceInfo: QoeDeviceInfo,
    private val startTs: Long,
    private val startRealtimeMs: Long,
    private val eventSink: JsonBatchWriter,
    unusedWriter: JsonBatchWriter,
    qualityPolicy: QoeQualityPolicy,
    private val snapshotStore: SnapshotStore,
    private val scheduler: (Long, () -> Unit) -> Unit,
    private val reporter: EventSink,
) {
    /**
     * emit reads the current value and then increments it, so the first record gets seq 0.
     */
    private val eventSeq = AtomicInteger(0)
    /**
     * While this flag is true, recordSample drops samples with a warning.
     */
    private val ended = AtomicBoolean(false)
    /**
     * buildPeriodReport and recordStartup cast its target back to QoeQualityPolicy to read
     * thresholds.
     */
    private val qualityRules = TaggedDelegate(qualityPolicy)
    private val codecTracker = CodecTracker(config.videoCodec)
    /**
     * Both arrays are indexed by Quality2 ordinal. They hold the effective window time and the
     * window count per grade, and only eligible graded windows add to them.
     */
    private val cumulativeStallMs = LongArray(Quality2.entries.size)
    private val cumulativeStallCount = LongArray(Quality2.entries.size)
    /**
     * Keyed by quality and reason. accumulateResult fills it from period windows and from the
     * startup result, and putFinalQuality picks the worst entry.
     */
    private val windowStats = LinkedHashMap<QualityEvidenceKey, QualityEvidence>()
    /**
     * Only rises: accumulateResult replaces it only with a higher ordinal.
     */
    private var worstQuality: Quality2? = null
    private val failureLock = Any()
    private val sampleLock = Any()
    /**
     * Keys already granted a wakeup in the current 60-second failure window. Holds at most 4 keys.
     */
    private val reportedFailures = LinkedHashSet<ErrorKey>()
    /**
     * Insertion order lets the oldest entry be evicted once MAX_PENDING_ERRORS is reached.
     */
    private val pendingFailures = LinkedHashMap<ErrorKey, PendingError>()
    private var failureWindowStart = startRealtimeMs
    /**
     * Ensures at most one scheduler callback is outstanding. Read and written under failureLock.
     */
    private var timerScheduled = false
    private var startupResult: MetricDecision? = null
    private var startupCostMs: Long? = null
    private var startupQualityTs: Long? = null
    /**
     * Raw sums of the sample's bufferingMs, audioFreezeMs and videoFreezeMs, independent of
     * quality eligibility.
     */
    private var cumulativeBufferingMs = 0L
    private var cumulativeAudioFreezeMs = 0L
    private var cumulativeVideoFreezeMs = 0L

    /**
     * Base of every emitted record. emit puts live network state and caller fields after it, so
     * those replace same-named keys; for example, the networkType here is overwritten by the
     * current network type.
     */
    private val sessionFields = mapOf(
        "snapshotSchemaVersion" to 1,
        "protocol" to config.protocol,
        "role" to config.role,
        "callType" to config.callType,
        "roomId" to roomId,
        "userId" to userId,
        "streamId" to null as String?,
        "businessVhost" to config.businessVhost,
        "mediaHost" to null as String?,
        "targetVideoFps" to config.targetVideoFps,
        "targetVideoBitrateKbps" to config.targetVideoBitrateKbps,
        "targetVideoWidth" to config.targetVideoWidth,
        "targetVideoHeight" to config.targetVideoHeight,
        "targetAudioBitrateKbps" to null as Int?,
        "videoCodec" to config.videoCodec,
        "audioCodec" to null as String?,
        "deviceModel" to deviceInfo.deviceModel,
        "deviceType" to "android",
        "osVersion" to deviceInfo.osVersion,
        "networkType" to config.networkType.name,
        "sessionStartTs" to startTs,
    )

    /**
     * When eventSeq passes this value, emit moves it 31 beyond the current seq and persists it.
     * For example, seq 32 saves 63, and the next save happens at seq 64, which saves 95.
     */
    private var seqWatermark = 31
    private val seqLock = Any()

    /**
     * Wall-based end of the last window. It sets the window length when a sample lacks
     * sampleWindowMs, and moves only when advanceWindow is true.
     */
    private var lastWindowEndTs = startTs
    private var lastSampleTs = startRealtimeMs

    /**
     * Caller must hold failureLock. The window is fixed, not sliding: once 60 s have passed since
     * failureWindowStart, it restarts and forgets the keys. A key gets true at most once per
     * window, and only the first 4 distinct keys do; a fifth distinct key in the same window gets
     * false.
     */
    private fun shouldReportFailure(key: ErrorKey, now: Long): Boolean {
        if (now - failureWindowStart >= 60_000L) {
            failureWindowStart = now
            reportedFailures.clear()
        }
        if (key in reportedFailures) return false
        if (reportedFailures.size >= 4) return false
        reportedFailures.add(key)
        return true
    }

    companion object {
        private const val PENDING_WINDOW_MS = 30_000L
        private const val MAX_PENDING_ERRORS = 32

        /**
         * Together with PLAY_FAILED, these are the only event names recordStartup acts on,
         * compared after uppercasing.
         */
        @JvmField
        val startupEvents = setOf("FIRST_VIDEO_FRAME", "FIRST_AUDIO_FRAME")

        @JvmField
        val freezeTotalKeys = setOf("bufferingMsTotal", "audioFreezeMsTotal", "videoFreezeMsTotal")

        /**
         * Missing, non-numeric or negative values become 0, and fractions are truncated; for
         * example, 12.7 gives 12 and -5 gives 0.
         */
        @JvmStatic
        fun optLong(key: String, sample: LinkedHashMap<String, Any?>): Long {
            val v = sample[key] ?: return 0L
            return (v as? Number)?.toLong()?.takeIf { it >= 0L } ?: 0L
        }

        @JvmStatic
        fun optLongOrNull(key: String, fields: LinkedHashMap<String, Any?>): Long? {
            val v = fields[key] ?: return null
            return (v as? Number)?.toLong()?.takeIf { it >= 0L }
        }
    }


    /**
     * Ranks evidence by quality ordinal, then longer duration, higher count, higher reason
     * priority, and finally the earlier firstTs. For example, two POOR entries with 5000 ms and
     * 3000 ms resolve to the 5000 ms one whatever their reasons. The worst and final fields always
     * carry the same values.
     */
    fun putFinalQuality(out: LinkedHashMap<String, Any?>, includeEligibility: Boolean) {
        val worstEntry = windowStats.entries.maxWithOrNull(
            compareBy<Map.Entry<QualityEvidenceKey, QualityEvidence>> { it.key.quality.ordinal }
                .thenBy { it.value.durationMs }
                .thenBy { it.value.count }
                .thenBy { it.key.reason.priority }
                .thenByDescending { it.value.firstTs }
        )
        // No eligible evidence has been accumulated yet.
        if (worstEntry == null) {
            if (includeEligibility) {
                out["qualityEligible"] = false
                out["qualityExclusionReason"] = "INSUFFICIENT_METRICS"
            }
            return
        }
        val reason = worstEntry.key.reason
        val worst = worstEntry.key.quality
        val evidence = worstEntry.value
        if (includeEligibility) {
            out["qualityEligible"] = true
            // An empty string means not excluded.
            out["qualityExclusionReason"] = ""
        }
        out["worstQuality"] = worst.name
        out["worstQualityReason"] = reason.name
        out["finalQuality"] = worst.name
        out["finalQualityReason"] = reason.name
        out["finalQualityReasonFirstTs"] = evidence.firstTs
        out["finalQualityReasonLastTs"] = evidence.lastTs
        // These optional keys appear only when the chosen evidence carried a measured value.
        evidence.value?.let { out["finalQualityReasonValue"] = it }
        evidence.threshold?.let { out["finalQualityReasonThreshold"] = it }
        evidence.unit?.let { out["finalQualityReasonUnit"] = it.name }
    }

    private fun putStartupFields(out: LinkedHashMap<String, Any?>) {
        // Writes nothing until recordStartup has stored a result.
        val r = startupResult ?: return
        startupCostMs?.let { out["startupCostMs"] = it }
        r.quality?.let { out["startupQuality"] = it.name }
        out["startupQualityReason"] = r.reason.name
        out["startupQualityEligible"] = r.eligible
        startupQualityTs?.let { out["startupQualityTs"] = it }
    }

    /**
     * Single exit for every record this class produces. wakeup becomes the record's
     * immediateTrigger.
     */
    fun emit(
        type: ReportType,
        eventType: String? = null,
        fields: Map<String, Any?> = emptyMap(),
        wakeup: Boolean = false
    ) {
        // Clamped so the record ts never precedes startTs. Because ts follows the monotonic clock,
        // wall-clock changes do not reorder records.
        val elapsedMs = (SystemClock.elapsedRealtime() - startRealtimeMs).coerceAtLeast(0L)
        // The tracker is updated with any codec strings in the caller fields before applyTo writes
        // into the merged map.
        codecTracker.update(
            fields["videoCodec"] as? String,
            fields["audioCodec"] as? String,
        )
        val network = QoeNetworkMonitor.state.get()
        // Put order sets precedence: session fields first, then live network state, then caller
        // fields, so the caller's values win on shared keys.
        val merged = LinkedHashMap<String, Any?>(sessionFields.size + 4 + fields.size).apply {
            putAll(sessionFields)
            putAll(
                mapOf(
                    "networkType" to network.type.name,
                    "networkAvailable" to network.available,
                )
            )
            network.subtype?.let { put("networkSubtype", it) }
            putAll(fields)
        }
        codecTracker.applyTo(merged)
        // elapsedMs is added last, so a caller field of that name is replaced.
        val payload = merged.toMutableMap().apply { put("elapsedMs", elapsedMs) }
        // Under seqLock, the watermark check and the increment form one step. The seq used is the
        // value before the increment.
        val seq = synchronized(seqLock) {
            var s = eventSeq.get()
            if (s > seqWatermark) {
                s += 31
                snapshotStore.saveSeqWatermark(s, sessionId)
                seqWatermark = s
            }
            eventSeq.getAndIncrement()
        }
        reporter.onEvent(
            QoeRecord(
                type = type,
                sessionId = sessionId,
                seq = seq,
                ts = startTs + elapsedMs,
                sessionType = config.sessionType,
                eventType = eventType,
                fields = payload,
                immediateTrigger = wakeup,
            )
        )

        // Raise the persisted sequence numbers of this session's snapshot to the emitted one.
        synchronized(snapshotStore.lock) {
            // The snapshot is rewritten only if one exists for this session and parses. maxOf
            // keeps both sequence values from moving backwards. SharedPreferences apply writes
            // asynchronously.
            val prefs = snapshotStore.prefs as SharedPreferences
            val stored = prefs.getString(sessionId, null)
            if (stored != null) {
                val snapshot = SnapshotStore.parse(stored)
                if (snapshot != null) {
                    prefs.edit()
                        .putString(
                            sessionId,
                            SnapshotStore.serialize(
                                snapshot.copy(
                                    latestSeq = maxOf(snapshot.latestSeq, seq),
                                    reservedThroughSeq = maxOf(snapshot.reservedThroughSeq, seq),
                                )
                            )
                        )
                        .apply()
                }
            }
        }
    }

    /**
     * Carries the suppressed count from the emission and never requests a wakeup.
     */
    fun emitSuppressedFailure(emission: PendingErrorEmission) {
        @Suppress("UNCHECKED_CAST")
        val fields = (emission.fields as Map<String, Any?>).toMutableMap()
        fields["occurrenceCount"] = emission.occurrenceCount
        emit(ReportType.EVENT, emission.eventType, fields, wakeup = false)
    }

    /**
     * A failure id comes from failureId or failure_id, and blank values count as absent. With an
     * id, repeats are coalesced. Without one, every call is emitted, and only the wakeup is
     * rate-limited.
     */
    fun recordFailure(eventName: String, fields: LinkedHashMap<String, Any?>) {
        val now = SystemClock.elapsedRealtime()
        val failureId = (fields["failureId"] as? String)?.takeIf { it.isNotBlank() }
            ?: (fields["failure_id"] as? String)?.takeIf { it.isNotBlank() }
        val key = if (failureId != null) {
            ErrorKey(eventName.uppercase(), failureId)
        } else {
            // Key for id-less failures. For example, errorCode 500, no rootErrorCode and code x
            // give "<missing>-500||x".
            ErrorKey(eventName.uppercase(), "<missing>-" + listOf(
                fields["errorCode"], fields["rootErrorCode"], fields["code"]
            ).joinToString("|") { it?.toString().orEmpty() })
        }
        // The immediate record always reports a count of 1; later repeats are counted in the
        // pending entry.
        val immediateLog = fields.toMutableMap().apply { put("occurrenceCount", 1) }
        val wakeup: Boolean
        if (failureId != null) {
            val suppressed = mutableListOf<PendingErrorEmission>()
            synchronized(failureLock) {
                val pending = pendingFailures[key]
                // A repeat within 30 s of the entry's window start only increments its suppressed
                // count; nothing is emitted and no wakeup is checked.
                if (pending != null && now - pending.windowStartedAt < PENDING_WINDOW_MS) {
                    pending.suppressedCount = (pending.suppressedCount + 1).coerceAtMost(Int.MAX_VALUE)
                    return
                }
                // The window expired. The old entry's summary, if toEmission yields one, is
                // queued, and a fresh window starts below.
                pending?.let {
                    it.toEmission()?.let(suppressed::add)
                    pendingFailures.remove(key)
                }
                // At 32 pending keys, the oldest entry is summarized and evicted to make room.
                if (key !in pendingFailures &&
                    pendingFailures.size >= MAX_PENDING_ERRORS
                ) {
                    val first = pendingFailures.entries.first()
                    first.value.toEmission()?.let(suppressed::add)
                    pendingFailures.remove(first.key)
                }
                // Stores a copy, so later changes to the caller's map do not alter the pending
                // entry.
                pendingFailures[key] = PendingError(eventName, LinkedHashMap(fields), now)
                // Called while failureLock is held, as scheduleFailureFlush requires.
                scheduleFailureFlush(now)
                wakeup = shouldReportFailure(key, now)
            }
            // Emitted outside the lock, with suppressed summaries sent before the new immediate
            // event.
            for (emission in suppressed) {
                emitSuppressedFailure(emission)
            }
            emit(
                type = ReportType.EVENT,
                eventType = eventName,
                fields = immediateLog,
                wakeup = wakeup,
            )
            return
        }

        wakeup = synchronized(failureLock) { shouldReportFailure(key, now) }
        emit(
            type = ReportType.EVENT,
            eventType = eventName,
            fields = immediateLog,
            wakeup = wakeup,
        )
    }

    /**
     * Every pending entry yields its summary, if toEmission gives one, and has its count reset.
     * Entries are removed only when force is set or their 30-second window has passed, so repeats
     * inside a live window stay suppressed. Emission happens after the lock is released.
     */
    fun flushPendingFailures(force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        val emissions = mutableListOf<PendingErrorEmission>()
        synchronized(failureLock) {
            val iterator = pendingFailures.values.iterator()
            while (iterator.hasNext()) {
                val pending = iterator.next()
                pending.toEmission()?.let(emissions::add)
                pending.suppressedCount = 0
                if (force || now - pending.windowStartedAt >= PENDING_WINDOW_MS) {
                    iterator.remove()
                }
            }
        }
        for (emission in emissions) emitSuppressedFailure(emission)
    }

    fun recordSample(
        sample: LinkedHashMap<String, Any?>,
        updateCumulative: Boolean,
        advanceWindow: Boolean
    ) {
        if (ended.get()) {
            Log.w("QoeSession", "ignore sample after session end: sessionId=$sessionId")
            return
        }
        // Due failure summaries are flushed first, so they take lower sequence numbers than this
        // period report.
        flushPendingFailures(false)
        // sampleLock guards the cumulative arrays, windowStats, worstQuality, lastWindowEndTs and
        // the startup fields that recordStartup writes.
        val periodReport: LinkedHashMap<String, Any?> = synchronized(sampleLock) {
            buildPeriodReport(sample, updateCumulative, advanceWindow)
        }
        emit(ReportType.PERIOD_REPORT, fields = periodReport)
    }

    /**
     * Ungraded or ineligible results are ignored. Each use counts at least 1 ms. The largest value
     * seen for a key is kept, with its threshold and unit taken from the same result.
     */
    private fun accumulateResult(result: MetricDecision, durationMs: Long, ts: Long) {
        val quality = result.quality ?: return
        if (!result.eligible) return
        val key = QualityEvidenceKey(quality, result.reason)
        val stats = windowStats.getOrPut(key) {
            QualityEvidence(0, 0, ts, ts, null, null, null)
        }
        stats.durationMs += durationMs.coerceAtLeast(1L)
        stats.count += 1
        stats.firstTs = minOf(stats.firstTs, ts)
        stats.lastTs = maxOf(stats.lastTs, ts)
        result.value?.let { value ->
            val existing = stats.value
            if (existing == null || value > existing) {
                stats.value = value
                stats.threshold = result.threshold
                stats.unit = result.unit
            }
        }
        val worst = worstQuality
        if (worst != null && quality.ordinal <= worst.ordinal) return
        worstQuality = quality
    }


    /**
     * Builds one period report from the sample and updates the cumulative state. Called only under
     * sampleLock.
     */
    private fun buildPeriodReport(
        sample: LinkedHashMap<String, Any?>,
        updateCumulative: Boolean,
        advanceWindow: Boolean
    ): LinkedHashMap<String, Any?> {
        val sampleElapsedMs = (SystemClock.elapsedRealtime() - startRealtimeMs).coerceAtLeast(0L)
        val sampleTimestamp = startTs + sampleElapsedMs
        // An explicit sampleWindowMs wins, with a minimum of 1. Otherwise the window is the time
        // since lastWindowEndTs; for example, a last end of 10000 and a timestamp of 15000 give
        // 5000.
        val windowMs = (sample["sampleWindowMs"] as? Number)?.toLong()
            ?.coerceAtLeast(1L)
            ?: (sampleTimestamp - lastWindowEndTs).coerceAtLeast(1L)
        val category = config.sessionType
        val policy = qualityRules.target as QoeQualityPolicy
        // An absent mediaExpected counts as true.
        val metricsAvailable = (sample["mediaExpected"] as? Boolean) ?: true
        val quality = if (!metricsAvailable || windowMs <= 0L) {
            TaggedDelegate.unavailable(QualityReason.NO_MEDIA_EXPECTED).let {
                QoeQualityDecision(it, it, it)
            }
        } else if (QoeRuntime2.adjustedDurationMs(sample, windowMs) <= 0L) {
            TaggedDelegate.unavailable(QualityReason.MEDIA_STALLED).let {
                QoeQualityDecision(it, it, it)
            }
        } else {
            // Default expectations are chosen by sessionType ordinal as (upstream, downstream):
            // ordinals 0, 2, 3 and 7 send only, 1, 4, 5, 6 and 8 receive only, and 9 and 10 do
            // both. Any other ordinal throws.
            val direction = when (category.ordinal) {
                0, 7, 2, 3 -> true to false
                1, 4, 5, 6, 8 -> false to true
                9, 10 -> true to true
                else -> throw NoWhenBranchMatchedException()
            }
            // Explicit flags in the sample override the defaults.
            val upstream = (sample["upstreamExpected"] as? Boolean) ?: direction.first
            val downstream = (sample["downstreamExpected"] as? Boolean) ?: direction.second
            val rtt = TaggedDelegate.finiteNonNegative("rttMs", sample)
            // The send grade is the worst of RTT and uplink loss. listOfNotNull drops metrics the
            // classifier returns null for.
            val send = if (upstream) {
                TaggedDelegate.worstResult(
                    ArrayList(listOfNotNull(
                        TaggedDelegate.classifyMetric(
                            rtt,
                            policy.rttFairMs,
                            policy.rttPoorMs,
                            policy.rttBadMs,
                            QualityReason.RTT,
                            MetricUnit.MS,
                        ),
                        TaggedDelegate.classifyMetric(
                            TaggedDelegate.finiteNonNegative("uplinkLoss", sample),
                            policy.lossFairPct,
                            policy.lossPoorPct,
                            policy.lossBadPct,
                            QualityReason.UPLINK_LOSS,
                            MetricUnit.PERCENT,
                        ),
                    ))
                )
            } else {
                TaggedDelegate.unavailable(QualityReason.NO_MEDIA_EXPECTED)
            }
            // The receive grade adds audio freeze, video freeze and buffering, each classified by
            // classifyPercent against windowMs.
            val recv = if (downstream) {
                TaggedDelegate.worstResult(
                    ArrayList(listOfNotNull(
                        TaggedDelegate.classifyMetric(
                            rtt,
                            policy.rttFairMs,
                            policy.rttPoorMs,
                            policy.rttBadMs,
                            QualityReason.RTT,
                            MetricUnit.MS,
                        ),
                        TaggedDelegate.classifyMetric(
                            TaggedDelegate.finiteNonNegative("downlinkLoss", sample),
                            policy.lossFairPct,
                            policy.lossPoorPct,
                            policy.lossBadPct,
                            QualityReason.DOWNLINK_LOSS,
                            MetricUnit.PERCENT,
                        ),
                        qualityRules.classifyPercent(
                            TaggedDelegate.finiteNonNegative("audioFreezeMs", sample),
                            windowMs,
                            QualityReason.AUDIO_FREEZE,
                        ),
                        qualityRules.classifyPercent(
                            TaggedDelegate.finiteNonNegative("videoFreezeMs", sample),
                            windowMs,
                            QualityReason.VIDEO_FREEZE,
                        ),
                        qualityRules.classifyPercent(
                            TaggedDelegate.finiteNonNegative("bufferingMs", sample),
                            windowMs,
                            QualityReason.BUFFERING,
                        ),
                    ))
                )
            } else {
                TaggedDelegate.unavailable(QualityReason.NO_MEDIA_EXPECTED)
            }
            // Only eligible directional results are combined. If none qualify, the window is
            // INSUFFICIENT_METRICS when some direction was expected, and NO_MEDIA_EXPECTED
            // otherwise.
            val eligibleResults = listOf(send, recv).filter { it.eligible }
            val window = if (eligibleResults.isEmpty()) {
                TaggedDelegate.unavailable(
                    if (upstream || downstream) QualityReason.INSUFFICIENT_METRICS
                    else QualityReason.NO_MEDIA_EXPECTED
                )
            } else {
                TaggedDelegate.worstResult(ArrayList(eligibleResults))
            }
            QoeQualityDecision(send, recv, window)
        }
        // The report starts as a copy of the sample, with sampleWindowMs replaced by explicit
        // window bounds.
        val out = LinkedHashMap<String, Any?>(sample)
        out.remove("sampleWindowMs")
        out["windowStartTs"] = sampleTimestamp - windowMs
        out["windowEndTs"] = sampleTimestamp
        out["windowDurationMs"] = windowMs
        quality.send.quality?.let { out["sendQuality"] = it.name }
        out["sendQualityReason"] = quality.send.reason.name
        out["sendQualityEligible"] = quality.send.eligible
        quality.recv.quality?.let { out["recvQuality"] = it.name }
        out["recvQualityReason"] = quality.recv.reason.name
        out["recvQualityEligible"] = quality.recv.eligible
        quality.window.quality?.let { out["windowQuality"] = it.name }
        out["windowQualityReason"] = quality.window.reason.name
        out["qualityEligible"] = quality.window.eligible
        out["qualityExclusionReason"] =
            if (quality.window.eligible) "" else quality.window.reason.name
        // The policy version is cut to 48 characters before the suffix is added.
        out["qualityRuleVersion"] = "${policy.version.take(48)}.availability-v1"
        out["ruleDegraded"] = policy.ruleDegraded
        quality.window.value?.let { out["windowQualityReasonValue"] = it }
        quality.window.threshold?.let { out["windowQualityReasonThreshold"] = it }
        quality.window.unit?.let { out["windowQualityReasonUnit"] = it.name }
        val worst = quality.window.quality
        val effectiveWindowMs = QoeRuntime2.adjustedDurationMs(sample, windowMs)
        // For example, an eligible POOR window with 4000 effective ms adds 4000 to the POOR slot
        // and 1 to its count, and is recorded as evidence.
        if (updateCumulative && quality.window.eligible &&
            worst != null && effectiveWindowMs > 0L
        ) {
            cumulativeStallMs[worst.ordinal] += effectiveWindowMs
            cumulativeStallCount[worst.ordinal] += 1L
            accumulateResult(quality.window, effectiveWindowMs, sampleTimestamp)
        }
        // Every grade gets both keys, zero if never reached; for example, POOR produces
        // cumulativePoorMs and cumulativePoorCount.
        Quality2.entries.forEach { sq ->
            val suffix = sq.name.lowercase().replaceFirstChar { it.uppercase() }
            out["cumulative${suffix}Ms"] = cumulativeStallMs[sq.ordinal]
            out["cumulative${suffix}Count"] = cumulativeStallCount[sq.ordinal]
        }
        if (updateCumulative) {
            cumulativeBufferingMs += optLong("bufferingMs", sample)
            cumulativeAudioFreezeMs += optLong("audioFreezeMs", sample)
            cumulativeVideoFreezeMs += optLong("videoFreezeMs", sample)
        }
        out["cumulativeBufferingMs"] = cumulativeBufferingMs
        out["cumulativeAudioFreezeMs"] = cumulativeAudioFreezeMs
        out["cumulativeVideoFreezeMs"] = cumulativeVideoFreezeMs
        // Passing false keeps the qualityEligible already set from this window.
        putFinalQuality(out, false)
        putStartupFields(out)
        // Without advanceWindow, the next sample that lacks sampleWindowMs measures from the same
        // earlier end.
        if (advanceWindow) lastWindowEndTs = sampleTimestamp
        return out
    }

    /**
     * Caller must hold failureLock. The delay runs to the earliest pending window expiry, with a
     * minimum of 1 ms; for example, an entry started at 100000 with now at 110000 gives 20000. The
     * callback clears the flag, flushes, then reschedules for whatever remains, and stops once
     * nothing is pending.
     */
    private fun scheduleFailureFlush(now: Long) {
        if (timerScheduled) return
        val earliest = pendingFailures.values.minOfOrNull { it.windowStartedAt + PENDING_WINDOW_MS }
            ?: return
        timerScheduled = true
        scheduler.invoke((earliest - now).coerceAtLeast(1L)) {
            synchronized(failureLock) { timerScheduled = false }
            flushPendingFailures(false)
            synchronized(failureLock) { scheduleFailureFlush(SystemClock.elapsedRealtime()) }
        }
    }

    /**
     * Stores at most one startup result, and ignores the same ordinals treated as send-only above.
     * The cost comes from startupCostMs, or costMs if that is absent.
     */
    fun recordStartup(eventName: String, fields: LinkedHashMap<String, Any?>) {
        if (startupResult != null) return
        val ordinal = config.sessionType.ordinal
        if (ordinal == 0 || ordinal == 7 || ordinal == 2 || ordinal == 3) {
            return
        }
        val event = eventName.uppercase()
        if (event != "PLAY_FAILED" && event !in startupEvents) return
        val cost = optLongOrNull("startupCostMs", fields) ?: optLongOrNull("costMs", fields)
        val policy = qualityRules.target as QoeQualityPolicy
        val result = when {
            // A play failure is always graded BAD, whatever the cost or policy setting.
            event == "PLAY_FAILED" -> MetricDecision(
                quality = Quality2.BAD,
                reason = QualityReason.PLAY_START_FAILURE,
                eligible = true,
                value = cost?.toDouble(),
                threshold = 0.0,
                unit = MetricUnit.MS,
            )
            !policy.startupQualityEnabled -> TaggedDelegate.unavailable(QualityReason.INSUFFICIENT_METRICS)
            else -> cost?.toDouble()
                ?.takeIf { it.isFinite() && it >= 0.0 }
                ?.let {
                    // Throws if the classifier returns null for a finite, non-negative cost.
                    requireNotNull(
                        TaggedDelegate.classifyMetric(
                            it,
                            policy.firstFrameFairMs,
                            policy.firstFramePoorMs,
                            policy.firstFrameBadMs,
                            QualityReason.FIRST_FRAME,
                            MetricUnit.MS,
                        )
                    )
                }
                ?: TaggedDelegate.unavailable(QualityReason.INSUFFICIENT_METRICS)
        }
        // Ineligible results are not stored, so a later startup event can still set the result.
        if (!result.eligible) return
        synchronized(sampleLock) {
            // Rechecked under the lock because the first check ran unlocked and a concurrent call
            // may have stored a result since.
            if (startupResult != null) return
            val elapsedMs = (SystemClock.elapsedRealtime() - startRealtimeMs).coerceAtLeast(0L)
            val ts = startTs + elapsedMs
            startupResult = result
            startupCostMs = cost
            startupQualityTs = ts
            // Startup evidence competes in putFinalQuality, with the cost as its duration; a play
            // failure without a cost counts as 1 ms.
            accumulateResult(result, (cost ?: 1L).coerceAtLeast(1L), ts)
        }
    }
}

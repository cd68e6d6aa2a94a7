/*
 * Keeps one shared runtime engine behind a lock and turns server payloads into policy snapshots.
 * initialize builds a new engine through a factory, installs it, releases the engine it replaced
 * and then refreshes the new one; setSessionTag only acts once an engine is installed and not
 * released. parseSettings reads a payload strictly, through the map readers below, and returns
 * null as soon as any present field has the wrong type, is fractional where a whole number is
 * needed, is out of range or breaks the ordering rules. defaultSettings builds the fallback
 * snapshot, and the remaining functions turn raw stats values into durations, bounded integers and
 * endpoints.
 */
package qoe

import android.content.Context
import app.core2.ServiceFactory
import rtc.stats.RtcStatsSnapshot
import java.util.LinkedHashMap
import kotlin.math.floor
import kotlin.math.roundToInt

object QoeRuntime2 {
    /**
     * Every method here reads and writes engine and initialized only while holding this lock.
     */
    val lock = Any()
    internal var engine: QoeRuntime? = null
    var initialized = false
    /**
     * The same instance is handed to the factory for both of its time arguments.
     */
    private val timeSource = BandKind()

    fun initialize(
        context: Context,
        config: QoeConfig,
    ) {
        val factory = ServiceFactory(context, 4)
        synchronized(lock) {
            // The old engine is kept so it can be released only after the new one is installed; on
            // the first call it is null and nothing is released.
            val previous = engine
            // If the cast throws, it does so before any assignment, so engine and initialized keep
            // their earlier values.
            val candidate = factory.invoke(config, timeSource, timeSource) as QoeRuntime
            engine = candidate
            initialized = true
            previous?.release()
            candidate.refresh()
        }
    }

    /**
     * Unlike isStarted, this also requires initialized, which initialize sets in the same locked
     * step that installs the engine.
     */
    fun isReady(): Boolean {
        synchronized(lock) {
            return engine != null && initialized
        }
    }

    fun isStarted(): Boolean {
        return synchronized(lock) { engine != null }
    }

    /**
     * Before initialize, with no engine, or with a released engine, the tag is silently dropped;
     * otherwise the trimmed id, so "  abc " becomes "abc", is stored and the engine is refreshed.
     */
    fun setSessionTag(sessionId: String) {
        synchronized(lock) {
            if (!initialized) return
            val runtime = engine ?: return
            if (runtime.released) return
            runtime.token.set(sessionId.trim())
            runtime.refresh()
        }
    }

    internal fun parseSettings(
        payload: Map<String, Any?>,
        defaults: QoeConfig,
        serverTimeMs: Long,
    ): QoePolicySnapshot? {
        if (payload.isEmpty()) return null
        // Client fields missing from the payload take their values from the defaults built out of
        // the given config.
        val fallback = defaultSettings(defaults).client
        val policyPayload =
            payload["qualityPolicy"] as? Map<*, *>
                ?: return null
        val thresholds = policyPayload["thresholds"] as? Map<*, *> ?: return null
        val qualityPolicy =
            QoeQualityPolicy(
                version = (policyPayload["version"] as? String)?.takeIf(QoeQualityPolicy.VERSION_PATTERN::matches) ?: return null,
                rttFairMs = thresholds.readDoubleInRange("rttFairMs", 150.0, 10.0, 5_000.0) ?: return null,
                rttPoorMs = thresholds.readDoubleInRange("rttPoorMs", 300.0, 10.0, 10_000.0) ?: return null,
                rttBadMs = thresholds.readDoubleInRange("rttBadMs", 800.0, 10.0, 65_535.0) ?: return null,
                lossFairPct = thresholds.readLossPct("lossFairPct", "downlinkLossFairPct", 2.0) ?: return null,
                lossPoorPct = thresholds.readLossPct("lossPoorPct", "downlinkLossPoorPct", 5.0) ?: return null,
                lossBadPct = thresholds.readDoubleInRange("lossBadPct", 15.0, 0.0, 100.0) ?: return null,
                freezeFairPct = thresholds.readDoubleInRange("freezeFairPct", 1.0, 0.0, 100.0) ?: return null,
                freezePoorPct = thresholds.readDoubleInRange("freezePoorPct", 3.0, 0.0, 100.0) ?: return null,
                freezeBadPct = thresholds.readDoubleInRange("freezeBadPct", 10.0, 0.0, 100.0) ?: return null,
                startupQualityEnabled = if (!thresholds.containsKey("startupQualityEnabled")) true else thresholds["startupQualityEnabled"] as? Boolean ?: return null,
                firstFrameFairMs = thresholds.readDoubleInRange("firstFrameFairMs", 2_000.0, 1.0, 120_000.0) ?: return null,
                firstFramePoorMs = thresholds.readDoubleInRange("firstFramePoorMs", 3_000.0, 1.0, 120_000.0) ?: return null,
                firstFrameBadMs = thresholds.readDoubleInRange("firstFrameBadMs", 5_000.0, 1.0, 120_000.0) ?: return null,
                effectiveAtMs = policyPayload.readLong("effectiveAt", 0L) ?: return null,
                expiresAtMs = policyPayload.readLong("expiresAt", Long.MAX_VALUE) ?: return null,
                ruleDegraded = false,
            )
        // Thresholds must not decrease from fair to poor to bad, and first-frame thresholds must
        // strictly increase, so rttFairMs 200 with rttPoorMs 150 is rejected. A policy that has
        // expired by serverTimeMs is rejected, but one whose effectiveAt lies in the future is
        // not.
        if (
            qualityPolicy.effectiveAtMs > qualityPolicy.expiresAtMs ||
            serverTimeMs > qualityPolicy.expiresAtMs ||
            qualityPolicy.rttFairMs > qualityPolicy.rttPoorMs ||
            qualityPolicy.rttPoorMs > qualityPolicy.rttBadMs ||
            qualityPolicy.lossFairPct > qualityPolicy.lossPoorPct ||
            qualityPolicy.lossPoorPct > qualityPolicy.lossBadPct ||
            qualityPolicy.freezeFairPct > qualityPolicy.freezePoorPct ||
            qualityPolicy.freezePoorPct > qualityPolicy.freezeBadPct ||
            qualityPolicy.firstFrameFairMs >= qualityPolicy.firstFramePoorMs ||
            qualityPolicy.firstFramePoorMs >= qualityPolicy.firstFrameBadMs
        ) {
            return null
        }
        // A missing "reporting" block means defaults; any non-map value rejects the payload.
        val reporting =
            when (val rawReporting = policyPayload["reporting"]) {
                null -> emptyMap<Any?, Any?>()
                is Map<*, *> -> rawReporting
                else -> return null
            }
        // The top-level interval defaults to the fallback, and livePeriodMs defaults to that
        // result, so whichever of the two is given alone decides the client's sample interval.
        val sampleIntervalMs = payload.readLongInRange("qoe_sample_interval_ms", fallback.sampleIntervalMs, 1_000L, 60_000L) ?: return null
        val livePeriodMs = reporting.readLongInRange("livePeriodMs", sampleIntervalMs, 1_000L, 60_000L) ?: return null
        // When both keys are given they must agree; 5000 and 10000 reject the payload.
        if (payload.containsKey("qoe_sample_interval_ms") && reporting.containsKey("livePeriodMs") && sampleIntervalMs != livePeriodMs) {
            return null
        }
        val retryWindowMs = payload.readLongInRange("qoe_batch_max_age_ms", fallback.retryWindowMs, 30_000L, 60_000L) ?: return null
        val retryMaxDelayMs = payload.readLongInRange("qoe_retry_max_delay_ms", fallback.retryMaxDelayMs, 1_000L, 30_000L) ?: return null
        if (retryMaxDelayMs > retryWindowMs) return null
        // An absent key or an explicit null keeps the fallback mode. Any other value must be a
        // string naming a MultiFieldRecord constant in any letter case, so "full" maps to FULL,
        // while a number or an unknown name rejects the payload.
        val sampleMode = payload["qoe_sample_mode"]?.let { value -> (value as? String)?.uppercase()?.let { runCatching { MultiFieldRecord.valueOf(it) }.getOrNull() } ?: return null } ?: fallback.sampleMode
        val uploadIntervalMs = payload.readLongInRange("qoe_upload_interval_ms", fallback.uploadIntervalMs, 1_000L, 60_000L) ?: return null
        // The range is checked on the Long first, so toInt cannot overflow; batch size lies in
        // 1..64 and attempts in 1..3.
        val uploadBatchSize = payload.readLongInRange("qoe_batch_size", fallback.batchSize.toLong(), 1L, 64L)?.toInt() ?: return null
        val maxAttempts = payload.readLongInRange("qoe_max_attempts", fallback.maxAttempts.toLong(), 1L, 3L)?.toInt() ?: return null
        val client =
            QoeClientPolicy(
                sampleIntervalMs = livePeriodMs,
                uploadIntervalMs = uploadIntervalMs,
                batchSize = uploadBatchSize,
                sampleMode = sampleMode,
                maxAttempts = maxAttempts,
                retryWindowMs = retryWindowMs,
                retryMaxDelayMs = retryMaxDelayMs,
                policyVersion = qualityPolicy.version,
            )
        // Both values come only from the reporting block, defaulting to 10000 ms and 300000 ms
        // when the keys are absent there.
        val liveJitterMs = reporting.readLongInRange("liveJitterMs", 10_000L, 0L, 30_000L) ?: return null
        val vodCheckpointMs = reporting.readLongInRange("vodCheckpointMs", 300_000L, 60_000L, 1_800_000L) ?: return null
        return QoePolicySnapshot(client, qualityPolicy, liveJitterMs, vodCheckpointMs)
    }

    /**
     * Config intervals outside 1000..60000 ms are replaced, the sample interval with 60000 and the
     * upload interval with 2000, so a sample interval of 500 becomes 60000.
     */
    internal fun defaultSettings(defaults: QoeConfig): QoePolicySnapshot {
        val bootstrapInterval = defaults.sampleIntervalMs.takeIf { it in 1_000L..60_000L } ?: 60_000L
        val bootstrapUpload = defaults.uploadIntervalMs.takeIf { it in 1_000L..60_000L } ?: 2_000L
        return QoePolicySnapshot(
            client =
                QoeClientPolicy(
                    sampleIntervalMs = bootstrapInterval,
                    uploadIntervalMs = bootstrapUpload,
                    batchSize = 20,
                    sampleMode = MultiFieldRecord.FULL,
                    maxAttempts = 3,
                    retryWindowMs = 60_000L,
                    retryMaxDelayMs = 30_000L,
                    policyVersion = "sdk-default",
                ),
            quality =
                QoeQualityPolicy(
                    version = "qoe-default-v2",
                    rttFairMs = 150.0,
                    rttPoorMs = 300.0,
                    rttBadMs = 800.0,
                    lossFairPct = 2.0,
                    lossPoorPct = 5.0,
                    lossBadPct = 15.0,
                    freezeFairPct = 1.0,
                    freezePoorPct = 3.0,
                    freezeBadPct = 10.0,
                    startupQualityEnabled = true,
                    firstFrameFairMs = 2_000.0,
                    firstFramePoorMs = 3_000.0,
                    firstFrameBadMs = 5_000.0,
                    effectiveAtMs = 0L,
                    expiresAtMs = Long.MAX_VALUE,
                    ruleDegraded = true,
                ),
            liveJitterMs = 10_000L,
            vodCheckpointMs = 300_000L,
        )
    }

    /**
     * An absent key yields the default, but a present key whose value is null, not a Number, NaN,
     * infinite or fractional yields null; 12.0 gives 12 and 12.5 gives null.
     */
    private fun Map<*, *>.readLong(
        key: String,
        defaultValue: Long,
    ): Long? {
        if (!containsKey(key)) return defaultValue
        val number = this[key] as? Number ?: return null
        val value = number.toDouble()
        return if (value.isFinite() && value == floor(value)) number.toLong() else null
    }

    /**
     * Same rules as readLong, plus inclusive bounds: with 1000..60000, a value of 999 gives null
     * and 60000 is accepted.
     */
    private fun Map<*, *>.readLongInRange(
        key: String,
        defaultValue: Long,
        minValue: Long,
        maxValue: Long,
    ): Long? {
        if (!containsKey(key)) return defaultValue
        val number = this[key] as? Number ?: return null
        val value = number.toDouble()
        if (!value.isFinite() || value != floor(value)) return null
        val longValue = number.toLong()
        return longValue.takeIf { it in minValue..maxValue }
    }

    private fun Map<*, *>.readLossPct(
        key: String,
        fallbackKey: String,
        defaultValue: Double,
    ): Double? {
        return if (containsKey(key)) readDoubleInRange(key, defaultValue, 0.0, 100.0) else if (
            containsKey(
                fallbackKey
            )
        ) readDoubleInRange(fallbackKey, defaultValue, 0.0, 100.0) else defaultValue
    }

    /**
     * Fractions are allowed here, and the bounds are inclusive; NaN, infinities and non-numbers
     * give null, while an absent key gives the default.
     */
    private fun Map<*, *>.readDoubleInRange(
        key: String,
        defaultValue: Double,
        minValue: Double,
        maxValue: Double,
    ): Double? {
        if (!containsKey(key)) return defaultValue
        return (this[key] as? Number)?.toDouble()?.takeIf { it.isFinite() && it in minValue..maxValue }
    }

    // Subtracts the reported media-unavailable time, clamped to [0, currentMs], never going below zero.
    fun adjustedDurationMs(metrics: LinkedHashMap<String, Any?>, currentMs: Long): Long = (currentMs - ((metrics["mediaUnavailableMs"] as? Number)?.toLong()
        ?.coerceIn(0L, currentMs.coerceAtLeast(0L)) ?: 0L)).coerceAtLeast(0L)

    /**
     * Null, NaN, infinite or negative input gives null; larger values are capped at 65535 and then
     * rounded, so 12.5 gives 13 and 70000 gives 65535.
     */
    fun Number?.toIntPercent(): Int? = this?.toDouble()?.takeIf(Double::isFinite)?.takeIf { it >= 0.0 }?.coerceAtMost(65_535.0)?.roundToInt()

    /**
     * Extras of the wrong type are read as null, and the port is truncated from any Number; the
     * endpoint is returned only when the host or the IP is non-blank.
     */
    fun RtcStatsSnapshot.routeHint(): QoeMediaEndpoint? {
        val host = extras["routeNodeHost"] as? String
        val ip = extras["mediaRemoteIp"] as? String
        val port = (extras["mediaRemotePort"] as? Number)?.toInt()
        val transport = extras["mediaTransport"] as? String
        val source = extras["endpointSource"] as? String
        return QoeMediaEndpoint(host, ip, port, transport, source)
            .takeIf { !host.isNullOrBlank() || !ip.isNullOrBlank() }
    }
}

/*
 * Merges successive metric maps into one sample window. accumulate starts the window at the first
 * timestamp, sums counter keys, keeps the peak of the max keys and lets the last non-null value
 * win for the other keys. buildSample emits the merged map and resets, or resets and returns null
 * when the window is too short or media was expected but no stall metric was seen.
 */
package qoe

internal class QoeWindowAggregator {

    private companion object {
        val sumMetricKeys = setOf(
            "audioFreezeMs",
            "videoFreezeMs",
            "bufferingMs",
            "bufferingCount",
            "droppedFrames",
            "mediaUnavailableMs",
            "reconnectDowntimeMs"
        )
        val maxMetricKeys = setOf("rttMs", "uplinkLoss", "downlinkLoss")
        val stallKeys = setOf("audioFreezeMs", "videoFreezeMs", "bufferingMs") + maxMetricKeys

        /**
         * Rejects non-numbers, NaN, infinity and negatives, e.g. -5 gives null, so they neither
         * count as media nor enter sums or peaks.
         */
        fun numericValue(key: String, data: Map<String, Any?>): Double? {
            val n = data[key] as? Number ?: return null
            val v = n.toDouble()
            return if (v.isFinite() && v >= 0) v else null
        }
    }

    var windowStartMs: Long? = null
    private var sawMedia = false
    private val otherValues = linkedMapOf<String, Any?>()
    private val sumTotals = linkedMapOf<String, Double>()
    private val sumBaselines = linkedMapOf<String, Number>()
    private val peakValues = linkedMapOf<String, Number>()

    fun accumulate(data: Map<String, Any?>, ts: Long, mediaObserved: Boolean) {
        // Media counts only when mediaObserved is true, the data does not set mediaExpected to
        // false (a missing entry is allowed), and some stall key holds a valid number, e.g. rttMs
        // = 40.
        val hasStall = mediaObserved && data["mediaExpected"] != false && stallKeys.any { key ->
            numericValue(key, data) != null
        }
        if (windowStartMs == null) windowStartMs = ts
        sawMedia = sawMedia || hasStall
        data.forEach { (key, value) ->
            when {
                key in sumMetricKeys -> {
                    val number = numericValue(key, data) ?: return@forEach
                    sumTotals[key] = (sumTotals[key] ?: 0.0) + number
                    // The first value's Number type is remembered so that buildSample can convert
                    // the double total back to that type.
                    sumBaselines.putIfAbsent(key, value as Number)
                }
                key in maxMetricKeys -> {
                    val number = numericValue(key, data) ?: return@forEach
                    val peak = peakValues[key]
                    // Stores the original Number, so the peak keeps its input type.
                    if (peak == null || number > peak.toDouble()) peakValues[key] = value as Number
                }
                // An incoming sampleWindowMs is ignored because buildSample recomputes it, and
                // null values never clear an earlier value.
                key != "sampleWindowMs" -> if (value != null) otherValues[key] = value
            }
        }
    }

    fun buildSample(
        ts: Long,
        minMediaDurationMs: Long,
        mediaExpected: Boolean
    ): LinkedHashMap<String, Any?>? {
        val start = windowStartMs ?: return null
        val duration = (ts - start).coerceAtLeast(0)
        // A discarded window still resets, so its accumulated data is lost.
        if ((mediaExpected && !sawMedia) || duration < minMediaDurationMs) {
            reset()
            return null
        }
        val data = linkedMapOf<String, Any?>()
        data.putAll(otherValues)
        // An Int baseline with total 250.0 gives Int 250. Integer types truncate fractions, e.g.
        // 2.7 gives 2, and an unknown type stays Double.
        sumTotals.forEach { (key, total) ->
            data[key] = when (sumBaselines[key]) {
                is Byte -> total.toInt().toByte()
                is Short -> total.toInt().toShort()
                is Int -> total.toInt()
                is Long -> total.toLong()
                is Float -> total.toFloat()
                else -> total
            }
        }
        data.putAll(peakValues)
        // The window is at least 1 ms, e.g. ts equal to the start gives 1 when minMediaDurationMs
        // allows it.
        data["sampleWindowMs"] = duration.coerceAtLeast(1L)
        reset()
        return data
    }

    private fun reset() {
        windowStartMs = null
        sawMedia = false
        otherValues.clear()
        sumTotals.clear()
        sumBaselines.clear()
        peakValues.clear()
    }
}

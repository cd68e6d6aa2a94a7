/*
 * Holds rolling windows of packet-loss counts, RTT, jitter and other samples, plus timing and
 * last-graded quality state. Its companion helpers turn those windows into a loss percentage, a
 * median, a combined score and a NetworkQuality grade. Samples enter a window through addSample,
 * which caps it at five entries. The loss and median helpers return null until three entries
 * exist, and qualityCapped grades a value while resisting drops below the current quality.
 */
package app.rtc4

import rtc.NetworkQuality
import java.util.ArrayDeque

class NetworkQualityEstimator {
    val lossSamples: ArrayDeque<PacketLossWindow> = ArrayDeque<PacketLossWindow>()
    val rttSamples = ArrayDeque<Double>()
    val jitterSamples = ArrayDeque<Double>()
    val bitrateSamples = ArrayDeque<PacketLossWindow>()
    val qualitySamples = ArrayDeque<Double>()

    var lastSampleTime: Long? = null
    var quality: NetworkQuality = NetworkQuality.UNKNOWN
    var reportedQuality: NetworkQuality = NetworkQuality.UNKNOWN
    var sampleCount: Int = 0
    var intervalMs: Long = 0

    var smoothedValue: Double = 0.0
    var lastValue: Double? = null
    var previousValue: Double? = null
    var lastReportTime: Long? = null

    /**
     * Allows twice intervalMs, clamped to 3000..25000 ms. For example, intervalMs 1000 gives 3000
     * and 20000 gives 25000. A null lastSampleTime returns false.
     */
    fun isRecent(now: Long): Boolean {
        val last = lastSampleTime
        return last != null && now - last <= (intervalMs * 2L).coerceIn(3000L, 25000L)
    }

    companion object {
        val bitrateLevels = doubleArrayOf(120.0, 300.0, 550.0, 800.0)
        val qualityLevels = doubleArrayOf(25.0, 55.0, 80.0, 92.0)
        /**
         * Returns entries[index], where index is the 1-based position of the first threshold the
         * value does not exceed after scaling; past every threshold it returns VERY_BAD, and a
         * null value gives UNKNOWN. For example, with qualityLevels, 40 passes 25 and fits 55,
         * giving entries[2].
         */
        fun qualityFor(value: Double?, thresholds: DoubleArray, scale: Double): NetworkQuality {
            if (value != null) {
                var index = 0
                for (threshold in thresholds) {
                    index++
                    if (value <= threshold * scale) {
                        return NetworkQuality.entries[index]
                    }
                }
                return NetworkQuality.VERY_BAD
            }
            return NetworkQuality.UNKNOWN
        }

        // Only drops below the current quality when the value also fails the relaxed (0.8x) thresholds
        fun qualityCapped(value: Double?, thresholds: DoubleArray, current: NetworkQuality): NetworkQuality {
            val strict = qualityFor(value, thresholds, 1.0)
            val unknownQuality = NetworkQuality.UNKNOWN
            // Scale 0.8 lowers every threshold, so 55 becomes 44, and the value is re-graded
            // against them. The stricter of relaxed and current wins only if it still ranks below
            // current.
            if (strict != unknownQuality && current != unknownQuality && strict.level < current.level) {
                val relaxed = qualityFor(value, thresholds, 0.8)
                if (relaxed.level < current.level) {
                    return relaxed
                }
                return current
            }
            return strict
        }


        /**
         * Sums lost and total over all windows. For example, (2,100), (0,100) and (4,100) give
         * 6*100/300 = 2.0%. Fewer than three windows, or a zero total, give null.
         */
        fun lossPercent(deque: ArrayDeque<PacketLossWindow>): Double? {
            if (deque.size >= 3) {
                var lost = 0L
                for (w in deque) {
                    lost += w.lost
                }
                var total = 0L
                for (w in deque) {
                    total += w.total
                }
                if (total > 0L) {
                    return lost * 100.0 / total
                }
            }
            return null
        }

        /**
         * Sorts a copy and takes the element at size/2, so even sizes pick the upper middle:
         * [1,2,3,4] gives 3.
         */
        fun medianValue(deque: ArrayDeque<Double>): Double? {
            if (deque.size < 3) {
                return null
            }
            val list: List<Double> = if (deque.size <= 1) {
                deque.toList()
            } else {
                val arr = deque.toTypedArray()
                if (arr.size > 1) {
                    arr.sort()
                }
                arr.asList()
            }
            return list[list.size / 2]
        }

        /**
         * Null inputs and a total of zero or less are dropped, and a negative lost count is stored
         * as 0. At five entries the oldest is removed first.
         */
        fun addSample(
            deque: ArrayDeque<PacketLossWindow>,
            lost: Long?,
            total: Long?
        ) {
            if (lost == null || total == null) {
                return
            }
            val longValue = total
            if (longValue > 0) {
                val sample = PacketLossWindow(
                    if (lost >= 0) lost else 0,
                    total
                )
                if (deque.size == 5) {
                    deque.removeFirst()
                }
                deque.addLast(sample)
            }
        }

        /**
         * Returns jitter + rtt*0.6 + loss*500/30, with a missing or negative rtt or jitter taken
         * as 0. Example: loss 3, rtt 50, jitter 10 gives 10+30+50 = 90. With lenient set and all
         * three under 9, 100 and 40, loss drops by 15 to a minimum of 0, giving 40.
         */
        fun computeScore(lossPercent: Double?, rttMs: Double?, jitterMs: Double?, lenient: Boolean): Double? {
            if (lossPercent == null) {
                return null
            }
            var loss = lossPercent
            val rtt = if (rttMs != null && rttMs > 0.0) rttMs else 0.0
            val jitter = if (jitterMs != null && jitterMs >= 0.0) jitterMs else 0.0
            if (lenient && loss < 9.0 && rtt < 100.0 && jitter < 40.0) {
                loss -= 15.0
                if (loss < 0.0) {
                    loss = 0.0
                }
            }
            return jitter * 200.0 / 200.0 + (rtt * 300.0 / 500.0 + loss * 500.0 / 30.0)
        }
    }
}

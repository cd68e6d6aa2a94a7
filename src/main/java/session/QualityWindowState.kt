package session

import rtc.NetworkQuality

/**
 * The rolling window RtcSession.updateNetworkQuality grades network quality from, one per stream
 * key: recent loss counters, RTT and jitter samples, stall flags and the uplink bitrate history.
 */
class QualityWindowState {
    /** When uplink feedback (the remote side's RTCP reports) last advanced. */
    var lastFrameAt: Long? = null

    /** The longest gap seen between two uplink feedback advances. */
    var maxFrameGapMs: Long = 0L

    /** When downlink packets last advanced. */
    var lastReceiveAt: Long? = null

    /** (lost, total) packet counts of the recent polls. */
    val uplinkLoss = ArrayDeque<LongArray>()
    val downlinkLoss = ArrayDeque<LongArray>()
    val rttSamples = ArrayDeque<Double>()
    val jitterSamples = ArrayDeque<Double>()
    val stalls = ArrayDeque<Boolean>()
    var peakBitrate: Double = 0.0
    var maxBitrate: Double? = null
    var targetBitrate: Double? = null
    var mediaKbps: Double = 0.0
    var uplinkQuality: NetworkQuality = NetworkQuality.UNKNOWN
    var downlinkQuality: NetworkQuality = NetworkQuality.UNKNOWN

    /** The uplink is graded only while its feedback keeps arriving. */
    fun isUplinkReady(now: Long): Boolean {
        val last = lastFrameAt ?: return false
        return now - last <= FEEDBACK_STALE_MS
    }

    companion object {
        /** Feedback older than this leaves the uplink ungraded. */
        const val FEEDBACK_STALE_MS = 3000L

        /** Loss counters kept per direction. */
        const val LOSS_WINDOW = 5

        /** Upper bounds of the EXCELLENT, GOOD, POOR and BAD scores; anything above is VERY_BAD. */
        @JvmField
        val SCORE_THRESHOLDS = doubleArrayOf(2.0, 5.0, 10.0, 20.0)

        /** The same bounds for the uplink's bitrate shortfall, in percent of the peak. */
        @JvmField
        val LOSS_THRESHOLDS = doubleArrayOf(10.0, 25.0, 50.0, 75.0)

        /** A score must pass a bound by this much before the grade leaves its previous value. */
        const val HYSTERESIS = 0.5

        /** Adds one poll's counters; polls without packets are skipped. */
        @JvmStatic
        fun addLossSample(window: ArrayDeque<LongArray>, lost: Long?, total: Long?) {
            if (lost == null || total == null || total <= 0L) {
                return
            }
            if (window.size == LOSS_WINDOW) {
                window.removeFirst()
            }
            window.addLast(longArrayOf(lost.coerceIn(0L, total), total))
        }

        /** Lost packets in percent of all packets across the window; null without packets. */
        @JvmStatic
        fun lossPercent(window: ArrayDeque<LongArray>): Double? {
            var lost = 0L
            var total = 0L
            for (sample in window) {
                lost += sample[0]
                total += sample[1]
            }
            return if (total <= 0L) null else lost * 100.0 / total
        }

        @JvmStatic
        fun average(samples: ArrayDeque<Double>): Double? = if (samples.isEmpty()) null else samples.average()

        /**
         * One score in loss-percent units: loss counts as is, every 50 ms of RTT as one point and,
         * on the downlink, every 10 ms of jitter as one point. Null when nothing was measured.
         */
        @JvmStatic
        fun score(lossPercent: Double?, rttMs: Double?, jitterMs: Double?, uplink: Boolean): Double? {
            if (lossPercent == null && rttMs == null && (uplink || jitterMs == null)) {
                return null
            }
            var score = lossPercent ?: 0.0
            if (rttMs != null) {
                score += rttMs / 50.0
            }
            if (!uplink && jitterMs != null) {
                score += jitterMs / 10.0
            }
            return score
        }

        /** Grades [score], keeping [previous] while the score stays within [HYSTERESIS] of its bounds. */
        @JvmStatic
        fun classify(score: Double?, thresholds: DoubleArray, previous: NetworkQuality): NetworkQuality {
            if (score == null) {
                return NetworkQuality.UNKNOWN
            }
            val grade = grade(score, thresholds)
            if (previous == NetworkQuality.UNKNOWN || grade == previous) {
                return grade
            }
            // The previous grade's range, widened by the margin on both sides.
            val index = previous.level - 1
            val lower = if (index == 0) Double.NEGATIVE_INFINITY else thresholds[index - 1] - HYSTERESIS
            val upper = if (index >= thresholds.size) Double.POSITIVE_INFINITY else thresholds[index] + HYSTERESIS
            return if (score > lower && score <= upper) previous else grade
        }

        /** Grades [value] without history; values under [floor] count as none. */
        @JvmStatic
        fun classifyValue(value: Double?, thresholds: DoubleArray, floor: Double): NetworkQuality {
            if (value == null || !value.isFinite()) {
                return NetworkQuality.UNKNOWN
            }
            return grade(if (value < floor) 0.0 else value, thresholds)
        }

        private fun grade(value: Double, thresholds: DoubleArray): NetworkQuality {
            val grades = arrayOf(
                NetworkQuality.EXCELLENT,
                NetworkQuality.GOOD,
                NetworkQuality.POOR,
                NetworkQuality.BAD,
            )
            for (i in thresholds.indices) {
                if (value <= thresholds[i]) {
                    return grades[i]
                }
            }
            return NetworkQuality.VERY_BAD
        }
    }
}

/*
 * Keeps the last usable value for each of a fixed set of RTC stat keys, taken from samples passed
 * to collectPositiveStats. Keys outside the set are ignored, and a key that is missing or unusable
 * in a sample keeps its earlier value.
 */
package qoe;

import kotlin.collections.SetsKt;
import java.util.LinkedHashMap;
import java.util.Set;

public final class RtcStatsFilter {
    public static final Set NUMERIC_KEYS = SetsKt.setOf(new String[]{"recvVideoWidth", "recvVideoHeight",
            "recvVideoFps", "recvVideoBitrateKbps", "recvAudioBitrateKbps", "renderFps", "sendVideoFps",
            "sendVideoBitrateKbps", "sendVideoWidth", "sendVideoHeight", "sendAudioBitrateKbps"});
    public final LinkedHashMap stats;

    public RtcStatsFilter() {
        this.stats = new LinkedHashMap();
    }

    /**
     * Synchronized, so samples merge one at a time. A value is kept only if it is a Number that is
     * finite and above zero; for example, renderFps 30 is stored, while recvVideoFps 0, NaN or a
     * String value is skipped.
     */
    public final synchronized void collectPositiveStats(LinkedHashMap sample) {
        for (String key : (Set<String>) NUMERIC_KEYS) {
            Object value = sample.get(key);
            Number number = (value instanceof Number) ? (Number) value : null;
            if (number == null) continue;
            double doubleValue = number.doubleValue();
            // False for NaN and for both infinities, because any comparison with NaN is false and
            // an infinite value exceeds MAX_VALUE.
            boolean isFinite = Math.abs(doubleValue) <= Double.MAX_VALUE;
            if (!isFinite) continue;
            double dv = number.doubleValue();
            if (dv <= 0.0) continue;
            stats.put(key, number);
        }
    }
}

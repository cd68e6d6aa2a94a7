/*
 * Orders camera format candidates as one link in a chain of comparators. Each compare first asks
 * the previous comparator, and applies its own key only on a tie, so linked instances give a
 * lexicographic sort in which the earliest link decides first. The kind selects both the expected
 * type of previous and the tie-break key. Kinds 0, 4 and unlisted values use the distance of the
 * low end of the frame-rate range from target. Kinds 1, 2 and 5 use the distance of the high end,
 * and kinds 3 and 6 use WhipHelper.classify against target. Smaller distances sort first.
 */
package app.rtc3;

import java.util.Comparator;

public final class ChainedDistanceComparator implements Comparator {
    /**
     * Chooses the branch in compare and fixes which class previous must be: kinds 0 and 3 cast it
     * to DistanceComparator, kind 6 to WeightedDistanceComparator, and every other kind to
     * ChainedDistanceComparator, so a mismatch fails with ClassCastException.
     */
    public final int kind;
    /**
     * Frame rate that candidates are measured against, or for kinds 3 and 6 the value handed to
     * classify.
     */
    public final int target;
    public final Comparator previous;

    /**
     * Arguments come in the order previous comparator, target, kind, which differs from the field
     * order.
     */
    public ChainedDistanceComparator(Comparator comparator, int i, int i2) {
        this.kind = i2;
        this.previous = comparator;
        this.target = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                // The earlier key wins; the frame-rate key below is consulted only when it reports
                // a tie (0).
                int i = ((DistanceComparator) this.previous).compare(obj, obj2);
                if (i == 0) {
                    CameraFormatCandidate first = (CameraFormatCandidate) obj;
                    // High end of the range: the larger of maxFps and minFps, floored at 1, so a
                    // reversed or zero range still yields a usable value.
                    int firstHigh = Math.max(Math.max(first.maxFps, first.minFps), 1);
                    // Low end: minFps floored at 1, then capped at the high end; e.g. minFps 0 and
                    // maxFps 30 give high 30 and low 1, while minFps 30 and maxFps 15 give high 30
                    // and low 30.
                    int firstLow = Math.min(Math.max(first.minFps, 1), firstHigh);
                    int target = this.target;
                    CameraFormatCandidate second = (CameraFormatCandidate) obj2;
                    int secondHigh = Math.max(Math.max(second.maxFps, second.minFps), 1);
                    int secondLow = Math.min(Math.max(second.minFps, 1), secondHigh);
                    // Ascending by absolute distance; with target 15, a 10–30 range (distance 5)
                    // sorts before a 1–30 range (distance 14).
                    i = kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(Math.abs(firstLow - target)), Integer.valueOf(Math.abs(secondLow - target)));
                }
                return i;
            }
            case 1: {
                int i = ((ChainedDistanceComparator) this.previous).compare(obj, obj2);
                if (i == 0) {
                    CameraFormatCandidate first = (CameraFormatCandidate) obj;
                    int firstHigh = Math.max(Math.max(first.maxFps, first.minFps), 1);
                    int target = this.target;
                    CameraFormatCandidate second = (CameraFormatCandidate) obj2;
                    int secondHigh = Math.max(Math.max(second.maxFps, second.minFps), 1);
                    // Same tie-break on the high end instead; with target 30, a 15–30 range
                    // (distance 0) sorts before a 15–60 range (distance 30).
                    i = kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(Math.abs(firstHigh - target)), Integer.valueOf(Math.abs(secondHigh - target)));
                }
                return i;
            }
            case 2: {
                int i = ((ChainedDistanceComparator) this.previous).compare(obj, obj2);
                if (i == 0) {
                    CameraFormatCandidate first = (CameraFormatCandidate) obj;
                    int firstHigh = Math.max(Math.max(first.maxFps, first.minFps), 1);
                    int target = this.target;
                    CameraFormatCandidate second = (CameraFormatCandidate) obj2;
                    int secondHigh = Math.max(Math.max(second.maxFps, second.minFps), 1);
                    i = kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(Math.abs(firstHigh - target)), Integer.valueOf(Math.abs(secondHigh - target)));
                }
                return i;
            }
            case 3: {
                int i = ((DistanceComparator) this.previous).compare(obj, obj2);
                if (i == 0) {
                    // Falls back to each candidate's classify value at target, ordered naturally
                    // by compareValues, which puts null first.
                    i = kotlin.comparisons.ComparisonsKt.compareValues(WhipHelper.classify((CameraFormatCandidate) obj, this.target), WhipHelper.classify((CameraFormatCandidate) obj2, this.target));
                }
                return i;
            }
            case 4: {
                int i = ((ChainedDistanceComparator) this.previous).compare(obj, obj2);
                if (i == 0) {
                    CameraFormatCandidate first = (CameraFormatCandidate) obj;
                    int firstHigh = Math.max(Math.max(first.maxFps, first.minFps), 1);
                    int firstLow = Math.min(Math.max(first.minFps, 1), firstHigh);
                    int target = this.target;
                    CameraFormatCandidate second = (CameraFormatCandidate) obj2;
                    int secondHigh = Math.max(Math.max(second.maxFps, second.minFps), 1);
                    int secondLow = Math.min(Math.max(second.minFps, 1), secondHigh);
                    i = kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(Math.abs(firstLow - target)), Integer.valueOf(Math.abs(secondLow - target)));
                }
                return i;
            }
            case 5: {
                int i = ((ChainedDistanceComparator) this.previous).compare(obj, obj2);
                if (i == 0) {
                    CameraFormatCandidate first = (CameraFormatCandidate) obj;
                    int firstHigh = Math.max(Math.max(first.maxFps, first.minFps), 1);
                    int target = this.target;
                    CameraFormatCandidate second = (CameraFormatCandidate) obj2;
                    int secondHigh = Math.max(Math.max(second.maxFps, second.minFps), 1);
                    i = kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(Math.abs(firstHigh - target)), Integer.valueOf(Math.abs(secondHigh - target)));
                }
                return i;
            }
            case 6: {
                // Kind 6 is the only link that sits on a WeightedDistanceComparator, so its
                // classify tie-break applies after the weighted size score.
                int i = ((WeightedDistanceComparator) this.previous).compare(obj, obj2);
                if (i == 0) {
                    i = kotlin.comparisons.ComparisonsKt.compareValues(WhipHelper.classify((CameraFormatCandidate) obj, this.target), WhipHelper.classify((CameraFormatCandidate) obj2, this.target));
                }
                return i;
            }
            default: {
                // Any unlisted kind repeats kind 4: a chained previous, then the low-end distance.
                int i = ((ChainedDistanceComparator) this.previous).compare(obj, obj2);
                if (i == 0) {
                    CameraFormatCandidate first = (CameraFormatCandidate) obj;
                    int firstHigh = Math.max(Math.max(first.maxFps, first.minFps), 1);
                    int firstLow = Math.min(Math.max(first.minFps, 1), firstHigh);
                    int target = this.target;
                    CameraFormatCandidate second = (CameraFormatCandidate) obj2;
                    int secondHigh = Math.max(Math.max(second.maxFps, second.minFps), 1);
                    int secondLow = Math.min(Math.max(second.minFps, 1), secondHigh);
                    i = kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(Math.abs(firstLow - target)), Integer.valueOf(Math.abs(secondLow - target)));
                }
                return i;
            }
        }
    }
}

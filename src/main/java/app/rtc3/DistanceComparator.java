/*
 * Compares camera format candidates by one key chosen by kind: kind 0 by WhipHelper.classify
 * against target, any other kind by the longer side minus target.
 */
package app.rtc3;

import java.util.Comparator;

public final class DistanceComparator implements Comparator {
    public final int kind;
    public final int target;

    /**
     * Arguments are target, then kind.
     */
    public DistanceComparator(int i, int i2) {
        this.kind = i2;
        this.target = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int result;
        switch (this.kind) {
            case 0:
                result = kotlin.comparisons.ComparisonsKt.compareValues(WhipHelper.classify((CameraFormatCandidate) obj, this.target), WhipHelper.classify((CameraFormatCandidate) obj2, this.target));
                return result;
            default:
                int i = this.target;
                // The difference is signed and both sides lose the same target, so in normal
                // ranges this orders by longer side ascending; e.g. target 720 gives 560 for
                // 1280x720 and -80 for 640x480, placing 640x480 first.
                result = kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(Math.max(((CameraFormatCandidate) obj).width, ((CameraFormatCandidate) obj).height) - i), Integer.valueOf(Math.max(((CameraFormatCandidate) obj2).width, ((CameraFormatCandidate) obj2).height) - i));
                return result;
        }
    }
}

/*
 * Orders camera format candidates by a delegate comparator and breaks its ties by ascending
 * WhipHelper.sortKey.
 */
package app.rtc3;

import java.util.Comparator;

public final class ChainedComparator implements Comparator {
    public final int mode;
    public final Comparator delegate;

    @Override
    public final int compare(Object t1, Object t2) {
        switch (mode) {
            case 0:
                int result = this.delegate.compare(t1, t2);
                // Ties are broken only for candidates: when the delegate returns 0, both arguments
                // are cast to CameraFormatCandidate, so any other element type throws
                // ClassCastException there.
                return result != 0 ? result : kotlin.comparisons.ComparisonsKt.compareValues(Long.valueOf(WhipHelper.sortKey((CameraFormatCandidate) t1)), Long.valueOf(WhipHelper.sortKey((CameraFormatCandidate) t2)));
            default:
                int result2 = this.delegate.compare(t1, t2);
                return result2 != 0 ? result2 : kotlin.comparisons.ComparisonsKt.compareValues(Long.valueOf(WhipHelper.sortKey((CameraFormatCandidate) t1)), Long.valueOf(WhipHelper.sortKey((CameraFormatCandidate) t2)));
        }
    }

    public ChainedComparator(Comparator delegate, int mode) {
        this.mode = mode;
        this.delegate = delegate;
    }
}

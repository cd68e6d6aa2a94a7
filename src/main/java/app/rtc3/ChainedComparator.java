package app.rtc3;

import java.util.Comparator;
import sorting.PrimaryComparator;

/**
 * Orders CameraFormatCandidate values by the delegate and breaks ties with WhipHelper.sortKey.
 * Both modes compare identically.
 */
public final class ChainedComparator implements Comparator {
    public final int mode;
    public final PrimaryComparator delegate;

    @Override
    public final int compare(Object t1, Object t2) {
        switch (mode) {
            case 0:
                int result = this.delegate.compare(t1, t2);
                return result != 0 ? result : m7.f_2.I(Long.valueOf(WhipHelper.sortKey((CameraFormatCandidate) t1)), Long.valueOf(WhipHelper.sortKey((CameraFormatCandidate) t2)));
            default:
                int result2 = this.delegate.compare(t1, t2);
                return result2 != 0 ? result2 : m7.f_2.I(Long.valueOf(WhipHelper.sortKey((CameraFormatCandidate) t1)), Long.valueOf(WhipHelper.sortKey((CameraFormatCandidate) t2)));
        }
    }

    public ChainedComparator(PrimaryComparator delegate, int mode) {
        this.mode = mode;
        this.delegate = delegate;
    }
}

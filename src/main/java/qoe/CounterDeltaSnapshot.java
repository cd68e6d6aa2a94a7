/*
 * Value holder for three CounterDeltas views (total, worst and per source), with equality and
 * hashing over all three.
 */
package qoe;

import java.util.Map;

public final class CounterDeltaSnapshot {
    public final CounterDeltas total;
    public final CounterDeltas worst;
    public final Map<String, CounterDeltas> bySource;

    public CounterDeltaSnapshot(CounterDeltas total, CounterDeltas worst, Map bySource) {
        this.total = total;
        this.worst = worst;
        this.bySource = bySource;
    }

    @Override
    public final boolean equals(Object other) {
        // All three fields must be non-null, because equals and hashCode call methods on them.
        if (this != other) {
            if (other instanceof CounterDeltaSnapshot) {
                CounterDeltaSnapshot otherSnapshot = (CounterDeltaSnapshot) other;
                return total.equals(otherSnapshot.total)
                        && worst.equals(otherSnapshot.worst)
                        && bySource.equals(otherSnapshot.bySource);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Works out to 961*total + 31*worst + bySource in int arithmetic; hashes of 1, 2 and 3
        // give 961 + 62 + 3 = 1026.
        return bySource.hashCode() + (worst.hashCode() + (total.hashCode() * 31)) * 31;
    }

    @Override
    public final String toString() {
        return "CounterDeltaSnapshot(total=" + total + ", worst=" + worst + ", bySource=" + bySource + ")";
    }
}

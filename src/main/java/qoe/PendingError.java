/*
 * Holds an error event type with its fields, the time its window began and a suppressedCount that
 * callers raise. toEmission turns a window with a positive count into a PendingErrorEmission and
 * returns null otherwise.
 */
package qoe;

import java.util.LinkedHashMap;

public final class PendingError {
    public final String eventType;
    public final LinkedHashMap fields;
    public final long windowStartedAt;
    /**
     * The only mutable field. Because equals and hashCode include it, changing it changes the
     * hash, so it must not change while the object is a key in a hash-based set or map.
     */
    public int suppressedCount;

    public PendingError(String eventType, LinkedHashMap fields, long windowStartedAt) {
        this.eventType = eventType;
        this.fields = fields;
        this.windowStartedAt = windowStartedAt;
        this.suppressedCount = 0;
    }

    /**
     * A count of 0 or less returns null; a count of 3 gives an emission with occurrenceCount 3.
     * The emission gets this same fields map, not a copy, so later changes to the map show in
     * both.
     */
    public final PendingErrorEmission toEmission() {
        int count = this.suppressedCount;
        Number result = count;
        if (count <= 0) {
            result = null;
        }
        if (result != null) {
            int intCount = result.intValue();
            return new PendingErrorEmission(this.eventType, this.fields, intCount);
        }
        return null;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof PendingError) {
            PendingError that = (PendingError) other;
            return this.eventType.equals(that.eventType)
                    && this.fields.equals(that.fields)
                    && this.windowStartedAt == that.windowStartedAt
                    && this.suppressedCount == that.suppressedCount;
        }
        return false;
    }

    /**
     * Every field takes part, the mutable suppressedCount included.
     */
    @Override
    public final int hashCode() {
        int hash = this.eventType.hashCode();
        hash = hash * 31 + this.fields.hashCode();
        hash = com.google.crypto.tink.shaded.protobuf.s0_2.c(hash * 31, 31, this.windowStartedAt);
        hash += Integer.hashCode(this.suppressedCount);
        return hash;
    }

    @Override
    public final String toString() {
        String eventType = this.eventType;
        LinkedHashMap fields = this.fields;
        long start = this.windowStartedAt;
        int count = this.suppressedCount;
        return "PendingError(eventType=" + eventType
                + ", fields=" + fields
                + ", windowStartedAt=" + start
                + ", suppressedCount=" + count
                + ")";
    }
}

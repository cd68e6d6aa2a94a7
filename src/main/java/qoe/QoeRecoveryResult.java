/*
 * Value pair of a generation number and a downtime in milliseconds, compared field by field.
 */
package qoe;

import unnamed.StringFormat;

public final class QoeRecoveryResult {
    public final long generation;
    public final long downtimeMs;

    public QoeRecoveryResult(long generation, long downtimeMs) {
        this.generation = generation;
        this.downtimeMs = downtimeMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof QoeRecoveryResult)) return false;
        QoeRecoveryResult that = (QoeRecoveryResult) other;
        return generation == that.generation && downtimeMs == that.downtimeMs;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode xors the high and low 32 bits; for generation 2 and downtime 500 the
        // result is 2*31 + 500 = 562.
        return Long.hashCode(generation) * 31 + Long.hashCode(downtimeMs);
    }

    @Override
    public final String toString() {
        // Built in two StringFormat steps: first the generation with its label, then the downtime
        // and the closing parenthesis.
        return StringFormat.joinLongSuffix(
                StringFormat.joinLongPrefix(generation, "QoeRecoveryResult(generation=", ", downtimeMs="),
                downtimeMs,
                ")");
    }
}

/*
 * Immutable revision wrapper whose equality and hash depend only on the revision.
 */
package app.audio2;

import unnamed.StringFormat;

public final class ObservationState {
    public final long revision;

    public ObservationState(long revision) {
        this.revision = revision;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ObservationState)) {
            return false;
        }
        ObservationState other = (ObservationState) object;
        return this.revision == other.revision;
    }

    @Override
    public final int hashCode() {
        // Hash is the revision's hash * 31 plus a constant 0, e.g. revision 1 gives 31.
        return (Long.hashCode(this.revision) * 31) + 0;
    }

    @Override
    public final String toString() {
        // request always prints as null.
        return StringFormat.withLong(this.revision, "Observation(revision=", ", request=null)");
    }
}

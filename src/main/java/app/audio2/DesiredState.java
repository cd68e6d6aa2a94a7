/*
 * Immutable pair of a revision and a closed flag, compared and hashed by both.
 */
package app.audio2;

public final class DesiredState {
    public final long revision;
    public final boolean closed;

    public DesiredState(long revision, int mask) {
        // closed is true unless bit 4 is set: mask 0 gives true, mask 4 gives false.
        boolean closed = (mask & 4) == 0;
        this.revision = revision;
        this.closed = closed;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof DesiredState)) {
            return false;
        }
        DesiredState other = (DesiredState) object;
        if (this.revision != other.revision) {
            return false;
        }
        return this.closed == other.closed;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.revision);
        // Computes ((revision hash * 961) + closed hash) * 31, consistent with equals.
        return ((result * 31 * 31) + Boolean.hashCode(this.closed)) * 31;
    }

    @Override
    public final String toString() {
        // options and pcm always print as null.
        return "Desired(revision=" + this.revision + ", options=" + ((Object) null) + ", closed=" + this.closed + ", pcm=" + ((Object) null) + ")";
    }
}

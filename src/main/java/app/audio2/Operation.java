/*
 * Immutable value for one operation: an id, an epoch, whether it requires a resource, and the
 * Action to apply. equals compares all four fields and hashCode mixes the same four. toString
 * prints them along with fixed text for capture, listener and focus.
 */
package app.audio2;

import action.Action;

import com.google.crypto.tink.shaded.protobuf.s0_2;

import util.Logger2;

import unnamed.StringFormat;

public final class Operation {
    public final Action change;
    public final long epoch;
    public final long id;
    public final boolean requiresResource;

    public Operation(long id, long epoch, boolean requiresResource, Action change) {
        this.id = id;
        this.epoch = epoch;
        this.requiresResource = requiresResource;
        this.change = change;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Operation)) {
            return false;
        }
        Operation operation = (Operation) obj;
        return this.id == operation.id && this.epoch == operation.epoch && this.requiresResource == operation.requiresResource && this.change.equals(operation.change);
    }

    /**
     * Only the id, epoch, requiresResource and change that equals compares feed the hash, so equal
     * operations hash alike.
     */
    public final int hashCode() {
        return this.change.hashCode() + Logger2.combineHash(Logger2.combineHash(s0_2.c(Long.hashCode(this.id) * 31, 29791, this.epoch), 31, false), 31, this.requiresResource);
    }

    public final String toString() {
        return StringFormat.builder(this.id, "Operation(id=", ", epoch=").append(this.epoch)
                .append(", capture=null, listener=null, focus=false, requiresResource=").append(this.requiresResource)
                .append(", change=").append(this.change).append(")").toString();
    }
}

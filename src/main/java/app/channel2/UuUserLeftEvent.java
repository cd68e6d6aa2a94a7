/*
 * Immutable event holding a userId and a reason string, compared and hashed in that field order
 * through AudioDebugConfig and printed in the same order.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class UuUserLeftEvent {
    public final String userId;
    public final String reason;

    /**
     * Both parameters are String and unchecked, so swapped arguments compile and either value may
     * be null.
     */
    public UuUserLeftEvent(final String userId, final String reason) {
        this.userId = userId;
        this.reason = reason;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !o.getClass().equals(UuUserLeftEvent.class)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final UuUserLeftEvent other = (UuUserLeftEvent) o;
        // userId is compared first, and reason is compared only when userId matches.
        return (AudioDebugConfig.deepEquals(this.userId, other.userId)) 
            && (AudioDebugConfig.deepEquals(this.reason, other.reason));
    }

    @Override
    public int hashCode() {
        // Seeded with the Class identity hash, then folded with the userId and reason hashes using
        // the 31 multiplier. The value is therefore not stable across runs.
        int result = UuUserLeftEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(this.userId); 
        result = 31 * result + AudioDebugConfig.deepHash(this.reason); 
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder output = new StringBuilder("UuUserLeftEvent(");
        output.append("userId=").append(userId);
        output.append(", reason=").append(reason);
        output.append(")");
        return output.toString();
    }
}

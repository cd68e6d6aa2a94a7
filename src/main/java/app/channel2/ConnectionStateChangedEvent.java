/*
 * Immutable event holding a PhaseKind state and a numeric reason, compared and hashed on both
 * fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class ConnectionStateChangedEvent {

    public final PhaseKind state;
    public final Long reason;

    /**
     * Neither argument is checked, so state or reason may be null and still take part in equals
     * and hashCode.
     */
    public ConnectionStateChangedEvent(PhaseKind state, Long reason) {

        this.state = state;
        this.reason = reason;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(ConnectionStateChangedEvent.class)) return false;
        if (this == other) return true;
        final ConnectionStateChangedEvent right = (ConnectionStateChangedEvent) other;
        return AudioDebugConfig.deepEquals(this.state, right.state) &&AudioDebugConfig.deepEquals(this.reason, right.reason);
    }

    @Override
    public final int hashCode() {
        int result = ConnectionStateChangedEvent.class.hashCode();
        // The hash is 31*(31*classHash + hash(state)) + hash(reason); changing the order of these
        // steps changes every hash.
        result = 31 * result + AudioDebugConfig.deepHash(state);
        result = 31 * result + AudioDebugConfig.deepHash(reason);
        return result;
    }

    @Override
    public final String toString() {
        return "ConnectionStateChangedEvent(" +
            "state=" + state +
            ", reason=" + reason +
            ')';
    }

}

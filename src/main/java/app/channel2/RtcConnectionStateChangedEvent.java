/*
 * Immutable event wrapping one connection state string, compared and hashed on that string alone.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import unnamed.StringFormat;

public final class RtcConnectionStateChangedEvent {

    public final String state;

    public RtcConnectionStateChangedEvent(String state) {

        this.state = state;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(RtcConnectionStateChangedEvent.class)) return false;
        if (this == other) return true;
        final RtcConnectionStateChangedEvent right = (RtcConnectionStateChangedEvent) other;
        return AudioDebugConfig.deepEquals(this.state, right.state);
    }

    @Override
    public final int hashCode() {
        // With a single field the hash is 31 * classHash + hash(state).
        int result = RtcConnectionStateChangedEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(state);
        return result;
    }

    @Override
    public final String toString() {
        // The prefix and "state=" are joined first; that text, the state and the closing
        // parenthesis are then passed to StringFormat.concatThree.
        return StringFormat.concatThree("UuConnectionStateChangedEvent(" + "state=", state, ")");
    }

}

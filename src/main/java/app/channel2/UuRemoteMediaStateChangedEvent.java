/*
 * Immutable event pairing a userId with a state string, compared and hashed on both.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import unnamed.StringFormat;

public final class UuRemoteMediaStateChangedEvent {
    public final String userId;
    /**
     * Free text: any string or null is accepted, and no fixed set of values is checked here.
     */
    public final String state;

    public UuRemoteMediaStateChangedEvent(String userId, String state) {
        this.userId = userId;
        this.state = state;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(UuRemoteMediaStateChangedEvent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        UuRemoteMediaStateChangedEvent that = (UuRemoteMediaStateChangedEvent) other;
        return AudioDebugConfig.deepEquals(this.userId, that.userId) && AudioDebugConfig.deepEquals(this.state, that.state);
    }

    @Override
    public final int hashCode() {
        // Gives 961·C + 31·h(userId) + h(state), with C the class hash and int overflow wrapping.
        int result = 0x0 + UuRemoteMediaStateChangedEvent.class.hashCode();
        result = (31 * result) + AudioDebugConfig.deepHash(this.userId);
        result = (31 * result) + AudioDebugConfig.deepHash(this.state);
        return result;
    }

    @Override
    public final String toString() {
        // StringFormat.joinFields receives the five pieces in print order, ending with the closing
        // parenthesis.
        return StringFormat.joinFields("UuRemoteMediaStateChangedEvent(userId=", this.userId, ", state=", this.state, ")");
    }
}

/*
 * Immutable event value with channel, userId and a nullable Long elapsedMs, compared, hashed and
 * printed over all three fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import unnamed.StringFormat;

public final class JoinChannelSuccessEvent2 {
    public final String channel;
    public final String userId;
    public final Long elapsedMs;

    public JoinChannelSuccessEvent2(String channel, String userId, Long elapsedMs) {
        this.channel = channel;
        this.userId = userId;
        this.elapsedMs = elapsedMs;
    }

    @Override
    public final boolean equals(Object other) {
        // null and other classes are unequal, and identity is checked only after that.
        if (other == null || !other.getClass().equals(JoinChannelSuccessEvent2.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        JoinChannelSuccessEvent2 that = (JoinChannelSuccessEvent2) other;
        return AudioDebugConfig.deepEquals(this.channel, that.channel) && AudioDebugConfig.deepEquals(this.userId, that.userId) && AudioDebugConfig.deepEquals(this.elapsedMs, that.elapsedMs);
    }

    @Override
    public final int hashCode() {
        // Each field adds 31 * result + hash in turn, so swapping the channel and userId values
        // usually changes the hash even though the same strings are present.
        int result = 0x0 + JoinChannelSuccessEvent2.class.hashCode();
        result = (31 * result) + AudioDebugConfig.deepHash(this.channel);
        result = (31 * result) + AudioDebugConfig.deepHash(this.userId);
        result = (31 * result) + AudioDebugConfig.deepHash(this.elapsedMs);
        return result;
    }

    @Override
    public final String toString() {
        // Printed under the label UuJoinChannelSuccessEvent, with elapsedMs appended to what
        // StringFormat.startFields returns.
        return StringFormat.startFields("UuJoinChannelSuccessEvent(channel=", this.channel, ", userId=", this.userId, ", elapsedMs=").append(this.elapsedMs).append(")").toString();
    }
}

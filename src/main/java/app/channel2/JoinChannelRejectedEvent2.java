/*
 * Immutable event carrying a numeric code and a channel name, compared field by field and hashed
 * in declaration order.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class JoinChannelRejectedEvent2 {

    public final Long code;
    public final String channel;

    /**
     * Arguments follow the field order, and neither is checked.
     */
    public JoinChannelRejectedEvent2(Long code, String channel) {

        this.code = code;
        this.channel = channel;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(JoinChannelRejectedEvent2.class)) return false;
        if (this == other) return true;
        final JoinChannelRejectedEvent2 right = (JoinChannelRejectedEvent2) other;
        return AudioDebugConfig.deepEquals(this.code, right.code) &&AudioDebugConfig.deepEquals(this.channel, right.channel);
    }

    @Override
    public final int hashCode() {
        // The hash is 31*(31*classHash + hash(code)) + hash(channel).
        int result = JoinChannelRejectedEvent2.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(code);
        result = 31 * result + AudioDebugConfig.deepHash(channel);
        return result;
    }

    @Override
    public final String toString() {
        return "UuJoinChannelRejectedEvent(" +
            "code=" + code +
            ", channel=" + channel +
            ')';
    }

}

/*
 * Immutable record of a rejected channel join: a numeric code, the channel name and whether the
 * join was retried, with field-wise equality, hashing and text form.
 */
package app.channel2;


import app.util.coroutines.AudioDebugConfig;
import util.Logger2;

public final class JoinChannelRejectedEvent {
    public final Long code;
    public final String channel;
    public final Boolean retried;

    public JoinChannelRejectedEvent(Long code, String channel, Boolean retried) {
        this.code = code;
        this.channel = channel;
        this.retried = retried;
    }

    @Override
    public boolean equals(Object other) {
        // Requires exactly this class; null fails before the identity check.
        if (other == null || !other.getClass().equals(JoinChannelRejectedEvent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        JoinChannelRejectedEvent that = (JoinChannelRejectedEvent) other;
        return AudioDebugConfig.deepEquals(code, that.code) && AudioDebugConfig.deepEquals(channel, that.channel) && AudioDebugConfig.deepEquals(retried, that.retried);
    }

    @Override
    public int hashCode() {
        int h = JoinChannelRejectedEvent.class.hashCode();
        // code enters through Logger2.combineHash with the class hash already multiplied by 31.
        // channel is then added with no multiplier, and only retried gets a fresh multiply by 31,
        // so this order fixes the hash values.
        h = Logger2.combineHash(code, h * 31, 31);
        h = h + AudioDebugConfig.deepHash(channel);
        h = h * 31 + AudioDebugConfig.deepHash(retried);
        return h;
    }

    @Override
    public String toString() {
        return "JoinChannelRejectedEvent(code=" + code + ", channel=" + channel + ", retried=" + retried + ")";
    }
}

/*
 * Immutable event value with a channel string and two boxed Longs, compared and hashed field by
 * field through AudioDebugConfig in the field order channel, uid, elapsedMs. toString uses the
 * same order.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class JoinChannelSuccessEvent {
    public final String channel;
    public final Long uid;
    public final Long elapsedMs;

    /**
     * The parameters come in the order uid, elapsedMs, channel, which differs from the field
     * order. Positional callers must pass uid first, and the two adjacent Long parameters can be
     * swapped without a compile error.
     */
    public JoinChannelSuccessEvent(final Long uid, final Long elapsedMs, final String channel) {
        this.channel = channel;
        this.uid = uid;
        this.elapsedMs = elapsedMs;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !o.getClass().equals(JoinChannelSuccessEvent.class)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final JoinChannelSuccessEvent other = (JoinChannelSuccessEvent) o;
        // The comparison follows the field order, not the constructor order, and stops at the
        // first mismatch.
        return (AudioDebugConfig.deepEquals(this.channel, other.channel)) 
            && (AudioDebugConfig.deepEquals(this.uid, other.uid)) 
            && (AudioDebugConfig.deepEquals(this.elapsedMs, other.elapsedMs));
    }

    @Override
    public int hashCode() {
        // The class-identity seed makes the hash differ between runs. Each later field adds 31
        // times the previous result to its own hash, with int overflow wrapping.
        int result = JoinChannelSuccessEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(this.channel); 
        result = 31 * result + AudioDebugConfig.deepHash(this.uid); 
        result = 31 * result + AudioDebugConfig.deepHash(this.elapsedMs); 
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder output = new StringBuilder("JoinChannelSuccessEvent(");
        output.append("channel=").append(channel);
        output.append(", uid=").append(uid);
        output.append(", elapsedMs=").append(elapsedMs);
        output.append(")");
        return output.toString();
    }
}

/*
 * Immutable value of two strings and a boxed Long with field-wise equals, hashCode and toString.
 * equals checks the exact class before it compares token, channel and uid in that order, and
 * hashCode folds the same three fields into a 31-multiplier hash seeded from the class.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class JoinChannelRequest {
    public final String token;
    public final String channel;
    /**
     * Boxed Long, so it may be null. toString then prints null.
     */
    public final Long uid;

    public JoinChannelRequest(final String token, final String channel, final Long uid) {
        this.token = token;
        this.channel = channel;
        this.uid = uid;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !o.getClass().equals(JoinChannelRequest.class)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final JoinChannelRequest other = (JoinChannelRequest) o;
        return (AudioDebugConfig.deepEquals(this.token, other.token)) 
            && (AudioDebugConfig.deepEquals(this.channel, other.channel)) 
            && (AudioDebugConfig.deepEquals(this.uid, other.uid));
    }

    @Override
    public int hashCode() {
        // The seed is the identity hash of the Class, so hash values are not stable across runs.
        int result = JoinChannelRequest.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(this.token); 
        result = 31 * result + AudioDebugConfig.deepHash(this.channel); 
        result = 31 * result + AudioDebugConfig.deepHash(this.uid); 
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder output = new StringBuilder("JoinChannelRequest(");
        // The token is printed in full, so logging this object writes the token text into the log.
        output.append("token=").append(token);
        output.append(", channel=").append(channel);
        output.append(", uid=").append(uid);
        output.append(")");
        return output.toString();
    }
}

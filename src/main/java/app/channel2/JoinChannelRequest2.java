/*
 * Immutable request holding token, channel and userId strings plus a primitive hasVideo flag, with
 * value equality over all four fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import unnamed.StringFormat;

public final class JoinChannelRequest2 {
    public final String token;
    public final String channel;
    public final String userId;
    /**
     * A primitive, so unlike the three strings it can never be null.
     */
    public final boolean hasVideo;

    public JoinChannelRequest2(String token, String channel, String userId, boolean hasVideo) {
        this.token = token;
        this.channel = channel;
        this.userId = userId;
        this.hasVideo = hasVideo;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(JoinChannelRequest2.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        JoinChannelRequest2 that = (JoinChannelRequest2) other;
        return AudioDebugConfig.deepEquals(this.token, that.token) && AudioDebugConfig.deepEquals(this.channel, that.channel) && AudioDebugConfig.deepEquals(this.userId, that.userId) && AudioDebugConfig.deepEquals(this.hasVideo, that.hasVideo);
    }

    @Override
    public final int hashCode() {
        // Starts from the class hash C and, for each field, computes 31 * result + fieldHash. With
        // field hashes h1 to h4, the result is 31^4·C + 31^3·h1 + 31^2·h2 + 31·h3 + h4, wrapping
        // on int overflow.
        int result = 0x0 + JoinChannelRequest2.class.hashCode();
        result = (31 * result) + AudioDebugConfig.deepHash(this.token);
        result = (31 * result) + AudioDebugConfig.deepHash(this.channel);
        result = (31 * result) + AudioDebugConfig.deepHash(this.userId);
        result = (31 * result) + AudioDebugConfig.deepHash(this.hasVideo);
        return result;
    }

    @Override
    public final String toString() {
        // The printed label is UuJoinChannelRequest, not the class name. The first five pieces go
        // through StringFormat.startFields, and the rest are appended to its result.
        return StringFormat.startFields("UuJoinChannelRequest(token=", this.token, ", channel=", this.channel, ", userId=").append(this.userId).append(", hasVideo=").append(this.hasVideo).append(")").toString();
    }
}

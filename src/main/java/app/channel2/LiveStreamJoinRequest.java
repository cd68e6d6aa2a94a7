/*
 * Immutable join request carrying an app id, a channel id, local and remote uids, a token and a
 * session id, with value equality and hashing over all six fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import unnamed.StringFormat;

public final class LiveStreamJoinRequest {

    public final String appId;
    public final String channelId;
    public final Long localUid;
    public final Long remoteUid;
    public final String token;
    public final Long sessionId;

    /**
     * Stores every argument as given, in field order, with no null checks.
     */
    public LiveStreamJoinRequest(String appId, String channelId, Long localUid, Long remoteUid, String token, Long sessionId) {

        this.appId = appId;
        this.channelId = channelId;
        this.localUid = localUid;
        this.remoteUid = remoteUid;
        this.token = token;
        this.sessionId = sessionId;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(LiveStreamJoinRequest.class)) return false;
        if (this == other) return true;
        final LiveStreamJoinRequest right = (LiveStreamJoinRequest) other;
        // Two requests are equal only when all six fields match, so requests that differ in
        // nothing but the session id are unequal.
        return AudioDebugConfig.deepEquals(this.appId, right.appId) &&AudioDebugConfig.deepEquals(this.channelId, right.channelId) &&AudioDebugConfig.deepEquals(this.localUid, right.localUid) &&AudioDebugConfig.deepEquals(this.remoteUid, right.remoteUid) &&AudioDebugConfig.deepEquals(this.token, right.token) &&AudioDebugConfig.deepEquals(this.sessionId, right.sessionId);
    }

    @Override
    public final int hashCode() {
        // Each of the six fields is folded in declaration order as result = 31 * result +
        // hash(field), starting from the class hash.
        int result = LiveStreamJoinRequest.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(appId);
        result = 31 * result + AudioDebugConfig.deepHash(channelId);
        result = 31 * result + AudioDebugConfig.deepHash(localUid);
        result = 31 * result + AudioDebugConfig.deepHash(remoteUid);
        result = 31 * result + AudioDebugConfig.deepHash(token);
        result = 31 * result + AudioDebugConfig.deepHash(sessionId);
        return result;
    }

    @Override
    public final String toString() {
        // The builder starts with the prefix text, appId and channelId; the remaining fields and
        // the closing parenthesis are then appended in declaration order.
        return StringFormat.newBuilder("LiveStreamJoinRequest(appId=", appId, ", channelId=", channelId, ", localUid=").append(localUid).append(", remoteUid=").append(remoteUid).append(", token=").append(token).append(", sessionId=").append(sessionId).append(")").toString();
    }

}

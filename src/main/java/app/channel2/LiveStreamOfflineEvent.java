/*
 * Immutable event naming a channel, a remote uid, a session id and a numeric reason, compared and
 * hashed over all four fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;

public final class LiveStreamOfflineEvent {

    public final String channelId;
    public final Long remoteUid;
    public final Long sessionId;
    public final Long reason;

    /**
     * Arguments follow the field order and are stored without checks, so any field may be null.
     */
    public LiveStreamOfflineEvent(String channelId, Long remoteUid, Long sessionId, Long reason) {

        this.channelId = channelId;
        this.remoteUid = remoteUid;
        this.sessionId = sessionId;
        this.reason = reason;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(LiveStreamOfflineEvent.class)) return false;
        if (this == other) return true;
        final LiveStreamOfflineEvent right = (LiveStreamOfflineEvent) other;
        // All four fields take part, so two events with the same remote uid but different session
        // ids are unequal.
        return AudioDebugConfig.deepEquals(this.channelId, right.channelId) &&AudioDebugConfig.deepEquals(this.remoteUid, right.remoteUid) &&AudioDebugConfig.deepEquals(this.sessionId, right.sessionId) &&AudioDebugConfig.deepEquals(this.reason, right.reason);
    }

    @Override
    public final int hashCode() {
        // Folds channelId, remoteUid, sessionId and reason in declaration order, multiplying the
        // running value by 31 before each one is added.
        int result = LiveStreamOfflineEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(channelId);
        result = 31 * result + AudioDebugConfig.deepHash(remoteUid);
        result = 31 * result + AudioDebugConfig.deepHash(sessionId);
        result = 31 * result + AudioDebugConfig.deepHash(reason);
        return result;
    }

    @Override
    public final String toString() {
        return "LiveStreamOfflineEvent(" +
            "channelId=" + channelId +
            ", remoteUid=" + remoteUid +
            ", sessionId=" + sessionId +
            ", reason=" + reason +
            ')';
    }

}

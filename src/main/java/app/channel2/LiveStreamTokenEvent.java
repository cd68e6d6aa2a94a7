/*
 * Immutable event holding a channel id, a remote uid and a session id, with value equality,
 * hashing and a text form over all three fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;

public final class LiveStreamTokenEvent {

    public final String channelId;
    public final Long remoteUid;
    public final Long sessionId;

    /**
     * Takes remoteUid, sessionId and then channelId, which puts channelId last although it is
     * declared first; callers passing arguments by position must use this order.
     */
    public LiveStreamTokenEvent(Long remoteUid, Long sessionId, String channelId) {

        this.channelId = channelId;
        this.remoteUid = remoteUid;
        this.sessionId = sessionId;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(LiveStreamTokenEvent.class)) return false;
        if (this == other) return true;
        final LiveStreamTokenEvent right = (LiveStreamTokenEvent) other;
        return AudioDebugConfig.deepEquals(this.channelId, right.channelId) &&AudioDebugConfig.deepEquals(this.remoteUid, right.remoteUid) &&AudioDebugConfig.deepEquals(this.sessionId, right.sessionId);
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order, with channelId first, not in constructor order.
        int result = LiveStreamTokenEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(channelId);
        result = 31 * result + AudioDebugConfig.deepHash(remoteUid);
        result = 31 * result + AudioDebugConfig.deepHash(sessionId);
        return result;
    }

    @Override
    public final String toString() {
        return "LiveStreamTokenEvent(" +
            "channelId=" + channelId +
            ", remoteUid=" + remoteUid +
            ", sessionId=" + sessionId +
            ')';
    }

}

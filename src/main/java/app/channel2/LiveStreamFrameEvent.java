/*
 * Immutable event value: a channel id, a remote uid, a session id, frame width and height, and an
 * elapsed time in milliseconds. Its equals, hashCode and toString all cover every field in
 * declaration order.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;

public final class LiveStreamFrameEvent {
    public final String channelId;
    public final Long remoteUid;
    public final Long sessionId;
    public final Long width;
    public final Long height;
    public final Long elapsedMs;
    
    /**
     * Every field may be null, and nothing here checks the sizes or the time. Zero or negative
     * widths, heights and elapsedMs values are stored exactly as given.
     */
    public LiveStreamFrameEvent(String channelId, Long remoteUid, Long sessionId, Long width, Long height, Long elapsedMs) {
        super();
        this.channelId = channelId;
        this.remoteUid = remoteUid;
        this.sessionId = sessionId;
        this.width = width;
        this.height = height;
        this.elapsedMs = elapsedMs;
    }
    
    @Override
    public boolean equals(Object other) {
        // The exact-class test means only another LiveStreamFrameEvent can be equal. Null is
        // rejected before the identity shortcut.
        if (other == null || !other.getClass().equals(LiveStreamFrameEvent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        final LiveStreamFrameEvent that = (LiveStreamFrameEvent) other;
        // Fields are compared in declaration order, and && stops at the first mismatch. For
        // example, a differing channelId skips the remaining five comparisons.
        return AudioDebugConfig.deepEquals(this.channelId, that.channelId) && AudioDebugConfig.deepEquals(this.remoteUid, that.remoteUid) && AudioDebugConfig.deepEquals(this.sessionId, that.sessionId) && AudioDebugConfig.deepEquals(this.width, that.width) && AudioDebugConfig.deepEquals(this.height, that.height) && AudioDebugConfig.deepEquals(this.elapsedMs, that.elapsedMs);
    }
    
    @Override
    public int hashCode() {
        // Folds the six field hashes into the class seed by multiplying by 31 and adding, with int
        // overflow wrapping. For example, with every field hash 0, the result is the seed times
        // 31^6 = 887503681, truncated to 32 bits.
        var result = LiveStreamFrameEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(this.channelId);
        result = 31 * result + AudioDebugConfig.deepHash(this.remoteUid);
        result = 31 * result + AudioDebugConfig.deepHash(this.sessionId);
        result = 31 * result + AudioDebugConfig.deepHash(this.width);
        result = 31 * result + AudioDebugConfig.deepHash(this.height);
        result = 31 * result + AudioDebugConfig.deepHash(this.elapsedMs);
        return result;
    }
    
    @Override
    public String toString() {
        return "LiveStreamFrameEvent(channelId="
              + this.channelId
              + ", remoteUid="
              + this.remoteUid
              + ", sessionId="
              + this.sessionId
              + ", width="
              + this.width
              + ", height="
              + this.height
              + ", elapsedMs="
              + this.elapsedMs
              + ")";
    }
}

/*
 * Immutable statistics snapshot for one remote user: received and rendered frame rates, width,
 * height and received bitrate, each a nullable Long. equals, hashCode and toString cover all six
 * fields in declaration order.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class UuRemoteVideoStatsEvent {
    public final String userId;
    /**
     * Nothing here checks units or ranges, and every numeric field may be null.
     */
    public final Long receivedFrameRate;
    public final Long renderFrameRate;
    public final Long width;
    public final Long height;
    public final Long receivedBitrateKbps;

    /**
     * Parameters follow field order, and the five Long parameters sit side by side, so swapping
     * two of them compiles without complaint.
     */
    public UuRemoteVideoStatsEvent(String userId, Long receivedFrameRate, Long renderFrameRate, Long width, Long height, Long receivedBitrateKbps) {
        this.userId = userId;
        this.receivedFrameRate = receivedFrameRate;
        this.renderFrameRate = renderFrameRate;
        this.width = width;
        this.height = height;
        this.receivedBitrateKbps = receivedBitrateKbps;
    }

    @Override
    public final boolean equals(Object other) {
        // null and other classes are rejected before the cast.
        if (other == null || !other.getClass().equals(UuRemoteVideoStatsEvent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        UuRemoteVideoStatsEvent that = (UuRemoteVideoStatsEvent) other;
        return AudioDebugConfig.deepEquals(this.userId, that.userId) && AudioDebugConfig.deepEquals(this.receivedFrameRate, that.receivedFrameRate) && AudioDebugConfig.deepEquals(this.renderFrameRate, that.renderFrameRate) && AudioDebugConfig.deepEquals(this.width, that.width) && AudioDebugConfig.deepEquals(this.height, that.height) && AudioDebugConfig.deepEquals(this.receivedBitrateKbps, that.receivedBitrateKbps);
    }

    @Override
    public final int hashCode() {
        // With C the class hash and h1 to h6 the field hashes in order, the result is 31^6·C +
        // 31^5·h1 + ... + 31·h5 + h6, truncated to int.
        int result = 0x0 + UuRemoteVideoStatsEvent.class.hashCode();
        result = (31 * result) + AudioDebugConfig.deepHash(this.userId);
        result = (31 * result) + AudioDebugConfig.deepHash(this.receivedFrameRate);
        result = (31 * result) + AudioDebugConfig.deepHash(this.renderFrameRate);
        result = (31 * result) + AudioDebugConfig.deepHash(this.width);
        result = (31 * result) + AudioDebugConfig.deepHash(this.height);
        result = (31 * result) + AudioDebugConfig.deepHash(this.receivedBitrateKbps);
        return result;
    }

    @Override
    public final String toString() {
        // Prints every field under its full name, e.g. UuRemoteVideoStatsEvent(userId=u1,
        // receivedFrameRate=30, renderFrameRate=29, width=640, height=360,
        // receivedBitrateKbps=800).
        return "UuRemoteVideoStatsEvent(userId=" + this.userId + ", receivedFrameRate=" + this.receivedFrameRate + ", renderFrameRate=" + this.renderFrameRate + ", width=" + this.width + ", height=" + this.height + ", receivedBitrateKbps=" + this.receivedBitrateKbps + ")";
    }
}

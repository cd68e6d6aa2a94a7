/*
 * Immutable value with a userId string and nullable Long uplinkQuality and downlinkQuality, with
 * value equality and an ordered hash.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class UuNetworkQualityEvent {
    public final String userId;
    public final Long uplinkQuality;
    public final Long downlinkQuality;

    /**
     * The parameter order (uplink, downlink, userId) differs from the field and toString order,
     * which put userId first, so positional callers must pass the two Longs first.
     */
    public UuNetworkQualityEvent(Long uplinkQuality, Long downlinkQuality, String userId) {
        this.userId = userId;
        this.uplinkQuality = uplinkQuality;
        this.downlinkQuality = downlinkQuality;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(UuNetworkQualityEvent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        UuNetworkQualityEvent that = (UuNetworkQualityEvent) other;
        return AudioDebugConfig.deepEquals(this.userId, that.userId) && AudioDebugConfig.deepEquals(this.uplinkQuality, that.uplinkQuality) && AudioDebugConfig.deepEquals(this.downlinkQuality, that.downlinkQuality);
    }

    @Override
    public final int hashCode() {
        // Starting from the class hash, computes 31 * result + hash for userId, uplinkQuality and
        // downlinkQuality in that order, so exchanging the two quality values usually changes the
        // hash.
        int result = 0x0 + UuNetworkQualityEvent.class.hashCode();
        result = (31 * result) + AudioDebugConfig.deepHash(this.userId);
        result = (31 * result) + AudioDebugConfig.deepHash(this.uplinkQuality);
        result = (31 * result) + AudioDebugConfig.deepHash(this.downlinkQuality);
        return result;
    }

    @Override
    public final String toString() {
        return "UuNetworkQualityEvent(userId=" + this.userId + ", uplinkQuality=" + this.uplinkQuality + ", downlinkQuality=" + this.downlinkQuality + ")";
    }
}

/*
 * Immutable value with three nullable Longs, uid, txQuality and rxQuality, using exact-class
 * equality and an ordered hash.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import util.Logger2;

public final class NetworkQualityEvent {
    public final Long uid;
    /**
     * No range is enforced, so any Long or null is accepted for both quality fields.
     */
    public final Long txQuality;
    public final Long rxQuality;

    public NetworkQualityEvent(Long uid, Long txQuality, Long rxQuality) {
        this.uid = uid;
        this.txQuality = txQuality;
        this.rxQuality = rxQuality;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(NetworkQualityEvent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        NetworkQualityEvent that = (NetworkQualityEvent) other;
        return AudioDebugConfig.deepEquals(this.uid, that.uid) && AudioDebugConfig.deepEquals(this.txQuality, that.txQuality) && AudioDebugConfig.deepEquals(this.rxQuality, that.rxQuality);
    }

    @Override
    public final int hashCode() {
        // Starts from the class hash times 31, folds in uid and txQuality with
        // Logger2.combineHash, then adds rxQuality's deepHash with no final multiply.
        int result = NetworkQualityEvent.class.hashCode() * 31;
        result = Logger2.combineHash(this.uid, result, 31);
        result = Logger2.combineHash(this.txQuality, result, 31);
        return AudioDebugConfig.deepHash(this.rxQuality) + result;
    }

    @Override
    public final String toString() {
        return "NetworkQualityEvent(uid=" + this.uid + ", txQuality=" + this.txQuality + ", rxQuality=" + this.rxQuality + ")";
    }
}

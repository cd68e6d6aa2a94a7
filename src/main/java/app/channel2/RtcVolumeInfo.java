/*
 * Immutable pair of a uid and a volume, with value equality on both fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;
import util.Logger2;

public final class RtcVolumeInfo {

    public final Long uid;
    public final Long volume;

    public RtcVolumeInfo(Long uid, Long volume) {

        this.uid = uid;
        this.volume = volume;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(RtcVolumeInfo.class)) return false;
        if (this == other) return true;
        final RtcVolumeInfo right = (RtcVolumeInfo) other;
        return AudioDebugConfig.deepEquals(this.uid, right.uid) &&AudioDebugConfig.deepEquals(this.volume, right.volume);
    }

    @Override
    public final int hashCode() {
        int result = RtcVolumeInfo.class.hashCode();
        // uid goes through Logger2.combineHash with the seed already multiplied by 31, and
        // volume's hash is then added with no further multiply; these are the same two fields that
        // equals compares.
        result = Logger2.combineHash(uid, 31 * result, 31);
        result = result + AudioDebugConfig.deepHash(volume);
        return result;
    }

    @Override
    public final String toString() {
        return "RtcVolumeInfo(" +
            "uid=" + uid +
            ", volume=" + volume +
            ')';
    }

}

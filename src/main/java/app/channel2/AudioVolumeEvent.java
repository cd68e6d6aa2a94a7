/*
 * Immutable value pairing a user id with a volume reading; equality, hashing and the text form are
 * each built from both fields.
 */
package app.channel2;

import app.util.coroutines.AudioDebugConfig;


public final class AudioVolumeEvent {

    public final String userId;
    public final Long volume;

    /**
     * Takes volume first and userId second, the reverse of the field order, so callers passing
     * arguments by position must follow this order.
     */
    public AudioVolumeEvent(Long volume, String userId) {

        this.userId = userId;
        this.volume = volume;

    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !other.getClass().equals(AudioVolumeEvent.class)) return false;
        if (this == other) return true;
        final AudioVolumeEvent right = (AudioVolumeEvent) other;
        return AudioDebugConfig.deepEquals(this.userId, right.userId) &&AudioDebugConfig.deepEquals(this.volume, right.volume);
    }

    @Override
    public final int hashCode() {
        // The class hash is the seed, so the result is 31*(31*classHash + hash(userId)) +
        // hash(volume).
        int result = AudioVolumeEvent.class.hashCode();
        result = 31 * result + AudioDebugConfig.deepHash(userId);
        result = 31 * result + AudioDebugConfig.deepHash(volume);
        return result;
    }

    @Override
    public final String toString() {
        return "UuAudioVolumeEvent(" +
            "userId=" + userId +
            ", volume=" + volume +
            ')';
    }

}

/*
 * Immutable event value holding a list of speakers and a total volume, with equality, hashing and
 * text form built from both fields.
 */
package app.channel2;


import app.util.coroutines.AudioDebugConfig;
import java.util.List;

public final class AudioVolumeIndicationEvent {
    public final List speakers;
    public final Long totalVolume;

    public AudioVolumeIndicationEvent(List speakers, Long totalVolume) {
        this.speakers = speakers;
        this.totalVolume = totalVolume;
    }

    @Override
    public boolean equals(Object other) {
        // Requires exactly this class, not a subclass, for equality; null returns false before the
        // identity shortcut.
        if (other == null || !other.getClass().equals(AudioVolumeIndicationEvent.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        AudioVolumeIndicationEvent that = (AudioVolumeIndicationEvent) other;
        return AudioDebugConfig.deepEquals(speakers, that.speakers) && AudioDebugConfig.deepEquals(totalVolume, that.totalVolume);
    }

    @Override
    public int hashCode() {
        // Seeds with the class hash, then folds in speakers and totalVolume in that order,
        // multiplying by 31 at each step.
        int h = AudioVolumeIndicationEvent.class.hashCode();
        h = h * 31 + AudioDebugConfig.deepHash(speakers);
        h = h * 31 + AudioDebugConfig.deepHash(totalVolume);
        return h;
    }

    @Override
    public String toString() {
        return "AudioVolumeIndicationEvent(speakers=" + speakers + ", totalVolume=" + totalVolume + ")";
    }
}

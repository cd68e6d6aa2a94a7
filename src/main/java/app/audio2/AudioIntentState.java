/*
 * Immutable description of what was asked for: publishing, microphone capture and mute, and enable
 * flags and volumes for microphone, external, screen and music audio. AudioStateMachine keeps the
 * current instance, pushes it to an attached backend and feeds it, together with runtime state,
 * into flag resolution. The constructor rejects any volume outside [0, 1], and copy builds a new
 * intent from an existing one, taking selected fields from the source according to mask bits.
 */
package app.audio2;

public final class AudioIntentState {
    public final boolean publishEnabled;
    public final boolean microphoneCaptureRequested;
    public final boolean microphoneMuted;
    public final float microphoneVolume;
    public final boolean externalEnabled;
    public final float externalVolume;
    public final boolean screenEnabled;
    public final float screenVolume;
    public final boolean musicEnabled;
    public final boolean externalLocalPlaybackEnabled;
    public final float externalPlayoutVolume;

    /**
     * Defaults: publishing on, capture requested, unmuted, microphone volume 1.0, external input
     * on at 0.7, screen off at 0.7, music off, local external playback off, playout volume 1.0;
     * every default volume passes the constructor's range checks.
     */
    public AudioIntentState() {
        this(true, true, false, 1.0f, true, 0.7f, false, 0.7f, false, false, 1.0f);
    }

    /**
     * Each mask bit picks a field from source: bits 1 and 4 keep source.publishEnabled and
     * source.microphoneMuted, otherwise the passed arguments win; bits 16, 64, 256 and 512 keep
     * the external, screen, music and local-playback flags, otherwise those become false rather
     * than any argument. The capture request and all four volumes always come from source. E.g.
     * mask 1 | 4 = 5 returns source's publish and mute flags with external, screen, music and
     * local playback all false.
     */
    public static AudioIntentState copy(AudioIntentState source, boolean publishEnabled, boolean microphoneMuted, int mask) {
        if ((mask & 1) != 0) {
            publishEnabled = source.publishEnabled;
        }
        if ((mask & 4) != 0) {
            microphoneMuted = source.microphoneMuted;
        }
        return new AudioIntentState(publishEnabled, source.microphoneCaptureRequested, microphoneMuted, source.microphoneVolume, (mask & 16) != 0 ? source.externalEnabled : false, source.externalVolume, (mask & 64) != 0 ? source.screenEnabled : false, source.screenVolume, (mask & 256) != 0 ? source.musicEnabled : false, (mask & 512) != 0 ? source.externalLocalPlaybackEnabled : false, source.externalPlayoutVolume);
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AudioIntentState)) {
            return false;
        }
        AudioIntentState other = (AudioIntentState) object;
        if (this.publishEnabled != other.publishEnabled) {
            return false;
        }
        if (this.microphoneCaptureRequested != other.microphoneCaptureRequested) {
            return false;
        }
        if (this.microphoneMuted != other.microphoneMuted) {
            return false;
        }
        // Float.compare treats -0.0f and 0.0f as different, matching Float.hashCode; -0.0f passes
        // the range checks, so two intents that differ only in the sign of a zero volume are
        // unequal.
        if (Float.compare(this.microphoneVolume, other.microphoneVolume) != 0) {
            return false;
        }
        if (this.externalEnabled != other.externalEnabled) {
            return false;
        }
        if (Float.compare(this.externalVolume, other.externalVolume) != 0) {
            return false;
        }
        if (this.screenEnabled != other.screenEnabled) {
            return false;
        }
        if (Float.compare(this.screenVolume, other.screenVolume) != 0) {
            return false;
        }
        if (this.musicEnabled != other.musicEnabled) {
            return false;
        }
        if (this.externalLocalPlaybackEnabled != other.externalLocalPlaybackEnabled) {
            return false;
        }
        return Float.compare(this.externalPlayoutVolume, other.externalPlayoutVolume) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(this.publishEnabled);
        return (((((((((((((((((((result * 31) + Boolean.hashCode(this.microphoneCaptureRequested)) * 31) + Boolean.hashCode(this.microphoneMuted)) * 31) + Float.hashCode(this.microphoneVolume)) * 31) + Boolean.hashCode(this.externalEnabled)) * 31) + Float.hashCode(this.externalVolume)) * 31) + Boolean.hashCode(this.screenEnabled)) * 31) + Float.hashCode(this.screenVolume)) * 31) + Boolean.hashCode(this.musicEnabled)) * 31) + Boolean.hashCode(this.externalLocalPlaybackEnabled)) * 31) + Float.hashCode(this.externalPlayoutVolume);
    }

    @Override
    public final String toString() {
        return "AudioIntentState(publishEnabled=" + this.publishEnabled + ", microphoneCaptureRequested=" + this.microphoneCaptureRequested + ", microphoneMuted=" + this.microphoneMuted + ", microphoneVolume=" + this.microphoneVolume + ", externalEnabled=" + this.externalEnabled + ", externalVolume=" + this.externalVolume + ", screenEnabled=" + this.screenEnabled + ", screenVolume=" + this.screenVolume + ", musicEnabled=" + this.musicEnabled + ", externalLocalPlaybackEnabled=" + this.externalLocalPlaybackEnabled + ", externalPlayoutVolume=" + this.externalPlayoutVolume + ")";
    }

    public AudioIntentState(boolean publishEnabled, boolean microphoneCaptureRequested, boolean microphoneMuted, float microphoneVolume, boolean externalEnabled, float externalVolume, boolean screenEnabled, float screenVolume, boolean musicEnabled, boolean externalLocalPlaybackEnabled, float externalPlayoutVolume) {
        this.publishEnabled = publishEnabled;
        this.microphoneCaptureRequested = microphoneCaptureRequested;
        this.microphoneMuted = microphoneMuted;
        this.microphoneVolume = microphoneVolume;
        this.externalEnabled = externalEnabled;
        this.externalVolume = externalVolume;
        this.screenEnabled = screenEnabled;
        this.screenVolume = screenVolume;
        this.musicEnabled = musicEnabled;
        this.externalLocalPlaybackEnabled = externalLocalPlaybackEnabled;
        this.externalPlayoutVolume = externalPlayoutVolume;
        // Each volume must be finite and within [0, 1]
        if (!(Math.abs(microphoneVolume) <= Float.MAX_VALUE) || !(0.0f <= microphoneVolume) || !(microphoneVolume <= 1.0f)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(Math.abs(externalVolume) <= Float.MAX_VALUE) || !(0.0f <= externalVolume) || !(externalVolume <= 1.0f)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(Math.abs(screenVolume) <= Float.MAX_VALUE) || !(0.0f <= screenVolume) || !(screenVolume <= 1.0f)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(Math.abs(externalPlayoutVolume) <= Float.MAX_VALUE) || !(0.0f <= externalPlayoutVolume) || !(externalPlayoutVolume <= 1.0f)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }
}

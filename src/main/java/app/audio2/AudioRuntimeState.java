/*
 * Immutable snapshot of what the audio engine can currently do: whether it is ready, whether the
 * channel permits publishing, and which of the microphone, external, screen and music inputs are
 * available. AudioStateMachine.computeState builds one from a backend's RuntimeState and passes it
 * with the intent to MediaUtils.resolveFlags. The trailing mask lets a caller force inputs off and
 * mark music content as expected.
 */
package app.audio2;

import unnamed.StringFormat;

public final class AudioRuntimeState {
    public final boolean engineReady;
    public final boolean channelAllowsPublish;
    public final boolean microphoneAvailable;
    public final boolean externalInputAvailable;
    public final boolean screenInputAvailable;
    public final boolean musicInputAvailable;
    public final boolean musicContentExpected;

    /**
     * Bits 16, 32, 64 and 128 force microphone, external, screen and music availability to false;
     * bit 256 alone sets musicContentExpected, which is otherwise false; lower bits are ignored.
     * computeState passes 6 (bits 2 and 4), so the four availability arguments pass through
     * unchanged and musicContentExpected is false.
     */
    public AudioRuntimeState(boolean engineReady, boolean channelAllowsPublish, boolean microphoneAvailable, boolean externalInputAvailable, boolean screenInputAvailable, boolean musicInputAvailable, int mask) {
        microphoneAvailable = (mask & 16) != 0 ? false : microphoneAvailable;
        externalInputAvailable = (mask & 32) != 0 ? false : externalInputAvailable;
        screenInputAvailable = (mask & 64) != 0 ? false : screenInputAvailable;
        musicInputAvailable = (mask & 128) != 0 ? false : musicInputAvailable;
        boolean musicContentExpected = (mask & 256) != 0;
        this.engineReady = engineReady;
        this.channelAllowsPublish = channelAllowsPublish;
        this.microphoneAvailable = microphoneAvailable;
        this.externalInputAvailable = externalInputAvailable;
        this.screenInputAvailable = screenInputAvailable;
        this.musicInputAvailable = musicInputAvailable;
        this.musicContentExpected = musicContentExpected;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AudioRuntimeState)) {
            return false;
        }
        AudioRuntimeState other = (AudioRuntimeState) object;
        if (this.engineReady != other.engineReady) {
            return false;
        }
        return this.channelAllowsPublish == other.channelAllowsPublish &&
               this.microphoneAvailable == other.microphoneAvailable &&
               this.externalInputAvailable == other.externalInputAvailable &&
               this.screenInputAvailable == other.screenInputAvailable &&
               this.musicInputAvailable == other.musicInputAvailable &&
               this.musicContentExpected == other.musicContentExpected;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(this.engineReady);
        // role and administrator permissions are always true
        result = ((result * 31) + Boolean.hashCode(true));
        result = ((result * 31) + Boolean.hashCode(true));
        result = ((result * 31) + Boolean.hashCode(this.channelAllowsPublish));
        result = ((result * 31) + Boolean.hashCode(this.microphoneAvailable));
        result = ((result * 31) + Boolean.hashCode(this.externalInputAvailable));
        result = ((result * 31) + Boolean.hashCode(this.screenInputAvailable));
        result = ((result * 31) + Boolean.hashCode(this.musicInputAvailable));
        result = ((result * 31) + Boolean.hashCode(this.musicContentExpected));
        return result;
    }

    @Override
    public final String toString() {
        // The role and administrator entries are printed as the fixed text true, not read from
        // fields.
        return "AudioRuntimeState(engineReady=" + this.engineReady + ", roleAllowsPublish=true, administratorAllowsPublish=true, channelAllowsPublish=" + this.channelAllowsPublish + ", microphoneAvailable=" + this.microphoneAvailable + ", externalInputAvailable=" + this.externalInputAvailable + ", screenInputAvailable=" + this.screenInputAvailable + ", musicInputAvailable=" + this.musicInputAvailable + ", musicContentExpected=" + this.musicContentExpected + ")";
    }
}

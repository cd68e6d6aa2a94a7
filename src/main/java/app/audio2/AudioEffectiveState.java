/*
 * Immutable value holding twelve resolved audio flags, which AudioStateMachine.computeState
 * obtains from MediaUtils.resolveFlags by combining the current AudioIntentState with an
 * AudioRuntimeState. It has no behavior beyond value equality, hashing and a readable dump, so two
 * computed states can be compared to see whether any resolved flag changed.
 */
package app.audio2;

public final class AudioEffectiveState {
    public final boolean publishAllowed;
    public final boolean microphoneMeasurementValid;
    public final boolean microphoneContributes;
    public final boolean externalContributes;
    public final boolean screenContributes;
    public final boolean acceptExternalFrames;
    public final boolean acceptScreenFrames;
    public final boolean transportExpected;
    public final boolean sourceAvailable;
    public final boolean audibleContentExpected;
    public final boolean musicContributes;
    public final boolean acceptMusicFrames;

    /**
     * All twelve parameters are booleans in the same order as the fields, so swapping two
     * arguments still compiles and silently yields a different state; callers must keep this
     * order.
     */
    public AudioEffectiveState(boolean publishAllowed, boolean microphoneMeasurementValid, boolean microphoneContributes, boolean externalContributes, boolean screenContributes, boolean acceptExternalFrames, boolean acceptScreenFrames, boolean transportExpected, boolean sourceAvailable, boolean audibleContentExpected, boolean musicContributes, boolean acceptMusicFrames) {
        this.publishAllowed = publishAllowed;
        this.microphoneMeasurementValid = microphoneMeasurementValid;
        this.microphoneContributes = microphoneContributes;
        this.externalContributes = externalContributes;
        this.screenContributes = screenContributes;
        this.acceptExternalFrames = acceptExternalFrames;
        this.acceptScreenFrames = acceptScreenFrames;
        this.transportExpected = transportExpected;
        this.sourceAvailable = sourceAvailable;
        this.audibleContentExpected = audibleContentExpected;
        this.musicContributes = musicContributes;
        this.acceptMusicFrames = acceptMusicFrames;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AudioEffectiveState)) {
            return false;
        }
        AudioEffectiveState other = (AudioEffectiveState) object;
        if (this.publishAllowed != other.publishAllowed) {
            return false;
        }
        if (this.microphoneMeasurementValid != other.microphoneMeasurementValid) {
            return false;
        }
        if (this.microphoneContributes != other.microphoneContributes) {
            return false;
        }
        if (this.externalContributes != other.externalContributes) {
            return false;
        }
        if (this.screenContributes != other.screenContributes) {
            return false;
        }
        if (this.acceptExternalFrames != other.acceptExternalFrames) {
            return false;
        }
        if (this.acceptScreenFrames != other.acceptScreenFrames) {
            return false;
        }
        if (this.transportExpected != other.transportExpected) {
            return false;
        }
        if (this.sourceAvailable != other.sourceAvailable) {
            return false;
        }
        if (this.audibleContentExpected != other.audibleContentExpected) {
            return false;
        }
        if (this.musicContributes != other.musicContributes) {
            return false;
        }
        return this.acceptMusicFrames == other.acceptMusicFrames;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(this.publishAllowed);
        return (((((((((((((((((((((result * 31) + Boolean.hashCode(this.microphoneMeasurementValid)) * 31) + Boolean.hashCode(this.microphoneContributes)) * 31) + Boolean.hashCode(this.externalContributes)) * 31) + Boolean.hashCode(this.screenContributes)) * 31) + Boolean.hashCode(this.acceptExternalFrames)) * 31) + Boolean.hashCode(this.acceptScreenFrames)) * 31) + Boolean.hashCode(this.transportExpected)) * 31) + Boolean.hashCode(this.sourceAvailable)) * 31) + Boolean.hashCode(this.audibleContentExpected)) * 31) + Boolean.hashCode(this.musicContributes)) * 31) + Boolean.hashCode(this.acceptMusicFrames);
    }

    @Override
    public final String toString() {
        // Lists every flag as name=value in declaration order, so a logged state shows all twelve
        // values.
        return "AudioEffectiveState(publishAllowed=" + this.publishAllowed + ", microphoneMeasurementValid=" + this.microphoneMeasurementValid + ", microphoneContributes=" + this.microphoneContributes + ", externalContributes=" + this.externalContributes + ", screenContributes=" + this.screenContributes + ", acceptExternalFrames=" + this.acceptExternalFrames + ", acceptScreenFrames=" + this.acceptScreenFrames + ", transportExpected=" + this.transportExpected + ", sourceAvailable=" + this.sourceAvailable + ", audibleContentExpected=" + this.audibleContentExpected + ", musicContributes=" + this.musicContributes + ", acceptMusicFrames=" + this.acceptMusicFrames + ")";
    }
}

package app.audio2;

import app.rtc3.AudioManagementMode;

public final class AudioManagementState {
    public static final AudioManagementState instance;
    public volatile AudioManagementMode audioMode;
    public volatile long revision;
    public int generation;

    static {
        AudioManagementState state = new AudioManagementState();
        // Starts SDK_MANAGED, so isSdkManaged is true until audioMode is changed.
        state.audioMode = AudioManagementMode.SDK_MANAGED;
        instance = state;
    }

    /**
     * Synchronized so that concurrent calls never reuse a generation. The lease captures the mode
     * current at this call.
     */
    public final synchronized ModeLease openSession() {
        int nextGeneration = this.generation + 1;
        this.generation = nextGeneration;
        return new ModeLease(this, this.audioMode);
    }

    public final boolean isSdkManaged() {
        return this.audioMode == AudioManagementMode.SDK_MANAGED;
    }
}

package app.audio2;

import app.rtc3.AudioManagementMode;

public final class AudioManagementState {
    public static final AudioManagementState instance;
    public volatile AudioManagementMode audioMode;
    public volatile long revision;
    /** Sessions opened and not yet closed; a ModeLease gives its one back on close. */
    public int activeCount;

    static {
        AudioManagementState state = new AudioManagementState();
        // Starts SDK_MANAGED, so isSdkManaged is true until audioMode is changed.
        state.audioMode = AudioManagementMode.SDK_MANAGED;
        instance = state;
    }

    /**
     * Synchronized, like ModeLease.close, so the count of open sessions stays exact. The lease
     * captures the mode current at this call.
     */
    public final synchronized ModeLease openSession() {
        this.activeCount = this.activeCount + 1;
        return new ModeLease(this, this.audioMode);
    }

    public final boolean isSdkManaged() {
        return this.audioMode == AudioManagementMode.SDK_MANAGED;
    }
}

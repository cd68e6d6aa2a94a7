/*
 * Holds the current audio intent and the attached publishing backend, and turns them into resolved
 * state and guarded capture actions. attachBackend installs the backend once, markChanged bumps
 * the revision and marks the machine unstable, and computeState merges the intent with a backend
 * snapshot. snapshot and applyMicrophoneCapture form a check-then-act pair: the observation from
 * snapshot is honored only if revision, backend and attach count are still unchanged. All methods
 * synchronize on the machine.
 */
package app.audio2;

import app.utils.MediaUtils;

public final class AudioStateMachine {
    public final SessionRegistry2 stateStore = new SessionRegistry2();
    public volatile AudioBinding backend;
    public AudioIntentState intent = new AudioIntentState();
    public long revision;
    public boolean stable = true;
    public boolean requiresRestart;
    public long attachCount;
    public AudioBinding fallbackBackend;

    public final synchronized void attachBackend(AudioBinding backend) {
        if (this.backend != null) {
            throw new IllegalStateException("Publishing audio backend is already attached");
        }
        // The backend receives the current intent before it becomes visible through the volatile
        // field.
        backend.updateConfig(this.intent);
        this.backend = backend;
        this.revision++;
        // Attaching makes the machine stable only if no earlier change asked for a restart.
        this.stable = !this.requiresRestart;
        this.attachCount++;
    }

    public final synchronized void markChanged(boolean requiresRestart) {
        this.revision++;
        this.stable = false;
        // OR-ing keeps a pending restart request set; a later call with false never clears it.
        this.requiresRestart = this.requiresRestart || requiresRestart;
    }

    public final synchronized Snapshot computeState() {
        AudioBinding backend = this.backend;
        if (backend == null) {
            backend = this.fallbackBackend;
        }
        RuntimeState rtcSnapshot = backend != null ? backend.captureSnapshot() : new RuntimeState();
        // Tests this.backend, not the fallback, so a snapshot taken from the fallback never marks
        // the engine or any input as running.
        boolean mediaRunning = (this.backend != null) && rtcSnapshot.getEngineRunning();
        AudioIntentState config = this.intent;
        boolean publishAllowed = rtcSnapshot.getPublishAllowed();
        boolean microphoneAvailable = mediaRunning && rtcSnapshot.getMicrophoneActive();
        boolean externalInputAvailable = mediaRunning && rtcSnapshot.getExternalInputAvailable();
        boolean screenInputAvailable = mediaRunning && rtcSnapshot.getScreenInputAvailable();
        boolean musicOk = mediaRunning && rtcSnapshot.getMusicInputAvailable();

        AudioRuntimeState audioRuntimeState = new AudioRuntimeState(mediaRunning, publishAllowed, microphoneAvailable, externalInputAvailable, screenInputAvailable, musicOk, 6);

        AudioEffectiveState effective = MediaUtils.resolveFlags(config, audioRuntimeState);
        return new Snapshot(this.attachCount, this.intent, rtcSnapshot, effective);
    }

    public final synchronized CaptureObservation snapshot() {
        AudioBinding current = this.backend;
        AudioBinding source;
        if (current != null) {
            source = current;
        } else {
            source = this.fallbackBackend;
        }

        RuntimeState snapshot = source != null ? source.captureSnapshot() : new RuntimeState();
        return new CaptureObservation(this.attachCount, this.backend, snapshot, this.intent.microphoneCaptureRequested, this.revision, this.stable);
    }

    public final synchronized Long applyMicrophoneCapture(CaptureObservation captureObservation, long requestId) {
        AudioBinding backend = this.backend;
        if (backend == null) {
            return null;
        }
        if (!this.stable || this.requiresRestart || this.revision != captureObservation.getRecoveryEpoch() || backend != captureObservation.getBackend() || this.attachCount != captureObservation.getGeneration() || !this.intent.microphoneCaptureRequested) {
            return null;
        }
        RuntimeState snapshot = backend.captureSnapshot();
        CaptureEvidence captureEvidence = snapshot.getCapture();
        // Acts only when capture evidence exists for this requestId, the engine runs, the
        // microphone is not active and the reported microphone error equals 2.
        if (captureEvidence == null || captureEvidence.getRequestId() != requestId || !snapshot.getEngineRunning() || snapshot.getMicrophoneActive() || snapshot.getMicrophoneError() != 2) {
            return null;
        }

        // Holding the backend's monitor keeps the retired check and the capture toggle together; a
        // retired backend throws IllegalStateException instead of being driven.
        synchronized (backend) {
            if (backend.getRetired()) throw new IllegalStateException("Check failed.");
            backend.audioDeviceModule.setMicrophoneCaptureEnabled(backend.getIntent().microphoneCaptureRequested);
        }
        CaptureEvidence ce = backend.captureSnapshot().getCapture();
        if (ce != null) {
            return ce.getRequestId();
        } else {
            return null;
        }
    }
}

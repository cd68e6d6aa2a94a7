/*
 * Resolver for CallbackToFutureAdapter that passes the completer, together with two stored
 * objects, to Recorder.o for kind 0, Recorder.f for kind 1, or VideoCapture.f for any other kind.
 */
package androidx.camera.video;

import androidx.camera.core.impl.SessionConfig;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class RecorderCompleter implements CallbackToFutureAdapter.Resolver {
    public final int kind;
    public final Object owner;
    /**
     * Holds a Recorder.RecordingRecord for kinds 0 and 1, but a SessionConfig.Builder for the
     * VideoCapture case, which also takes the completer last rather than second.
     */
    public final Object recording;

    public RecorderCompleter(int kind, Object owner, Object recording) {
        this.kind = kind;
        this.owner = owner;
        this.recording = recording;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (this.kind) {
            case 0:
                return Recorder.o((Recorder) this.owner, completer, (Recorder.RecordingRecord) this.recording);
            case 1:
                return Recorder.f((Recorder) this.owner, completer, (Recorder.RecordingRecord) this.recording);
            default:
                return VideoCapture.f((VideoCapture) this.owner, (SessionConfig.Builder) this.recording, completer);
        }
    }
}

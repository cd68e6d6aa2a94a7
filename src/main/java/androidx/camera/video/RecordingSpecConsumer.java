/*
 * Consumer for the h1.a_2 interface that holds only its kind. It passes its argument, a Uri for
 * kind 0 or a VideoSpec.Builder otherwise, to Recorder.RecordingRecord.d or Recorder.n.
 */
package androidx.camera.video;

import android.net.Uri;

import h1.a_2;

public final class RecordingSpecConsumer implements a_2 {
    public final int kind;

    public RecordingSpecConsumer(int kind) {
        this.kind = kind;
    }

    @Override // h1.a_2
    public final void accept(Object value) {
        switch (this.kind) {
            case 0:
                Recorder.RecordingRecord.d((Uri) value);
                return;
            default:
                Recorder.n((VideoSpec.Builder) value);
                return;
        }
    }
}

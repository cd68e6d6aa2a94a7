/*
 * Consumer for the h1.a_2 interface whose kind decides both how the stored owner is read and what
 * type the accepted value must be. It then hands the pair to a static helper.
 */
package androidx.camera.video;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.camera.core.SurfaceRequest;

import h1.a_2;

public final class RecordingOutputConsumer implements a_2 {
    public final int kind;
    public final Object owner;

    public RecordingOutputConsumer(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // h1.a_2
    public final void accept(Object value) {
        int kind = this.kind;
        Object owner = this.owner;
        // Kinds 0, 1 and 3 accept a Uri, with the owner as MediaStoreOutputOptions,
        // ParcelFileDescriptor or Recorder. Kind 2 accepts a SurfaceRequest.Result for a
        // VideoEncoderSession. Any other kind applies a QualitySelector to a VideoSpec.Builder.
        switch (kind) {
            case 0:
                Recorder.RecordingRecord.e((MediaStoreOutputOptions) owner, (Uri) value);
                return;
            case 1:
                Recorder.RecordingRecord.o((ParcelFileDescriptor) owner, (Uri) value);
                return;
            case 2:
                VideoEncoderSession.b((VideoEncoderSession) owner, (SurfaceRequest.Result) value);
                return;
            case 3:
                Recorder.a((Recorder) owner, (Uri) value);
                return;
            default:
                Recorder.Builder.a((QualitySelector) owner, (VideoSpec.Builder) value);
                return;
        }
    }
}

/*
 * Consumer for the h1.a_2 interface that applies a stored int to the builder it is given, through
 * one of three Recorder.Builder helpers chosen by kind.
 */
package androidx.camera.video;

import h1.a_2;

public final class RecorderBuilderConsumer implements a_2 {
    public final int kind;
    public final int value;

    public RecorderBuilderConsumer(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override // h1.a_2
    public final void accept(Object builder) {
        // Kind 1 expects an AudioSpec.Builder; kind 0 and every other kind expect a
        // VideoSpec.Builder.
        switch (this.kind) {
            case 0:
                Recorder.Builder.c(this.value, (VideoSpec.Builder) builder);
                return;
            case 1:
                Recorder.Builder.b(this.value, (AudioSpec.Builder) builder);
                return;
            default:
                Recorder.Builder.d(this.value, (VideoSpec.Builder) builder);
                return;
        }
    }
}

/*
 * Resolver for CallbackToFutureAdapter bound to one VideoEncoderSession. It hands the session and
 * the supplied completer to VideoEncoderSession.d for kind 0, or to VideoEncoderSession.f for any
 * other kind.
 */
package androidx.camera.video;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class EncoderSessionCompleter implements CallbackToFutureAdapter.Resolver {
    public final int kind;
    public final VideoEncoderSession session;

    public EncoderSessionCompleter(VideoEncoderSession videoEncoderSession, int kind) {
        this.kind = kind;
        this.session = videoEncoderSession;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        int kind = this.kind;
        VideoEncoderSession videoEncoderSession = this.session;
        // The helper is chosen per instance, because kind is final and set at construction.
        switch (kind) {
            case 0:
                return VideoEncoderSession.d(videoEncoderSession, completer);
            default:
                return VideoEncoderSession.f(videoEncoderSession, completer);
        }
    }
}

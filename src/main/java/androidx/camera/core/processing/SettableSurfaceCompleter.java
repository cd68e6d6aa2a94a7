/*
 * Resolver for CallbackToFutureAdapter that passes the completer to SurfaceEdge.SettableSurface.e
 * when kind is 0, or to SurfaceOutputImpl.a for any other kind. It returns that helper's result.
 */
package androidx.camera.core.processing;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class SettableSurfaceCompleter implements CallbackToFutureAdapter.Resolver {
    public final int kind;
    /**
     * Must be a SettableSurface for kind 0 and a SurfaceOutputImpl otherwise, as the cast in
     * attachCompleter requires.
     */
    public final Object owner;

    public SettableSurfaceCompleter(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        int kind = this.kind;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                return SurfaceEdge.SettableSurface.e((SurfaceEdge.SettableSurface) owner, completer);
            default:
                return SurfaceOutputImpl.a((SurfaceOutputImpl) owner, completer);
        }
    }
}

/*
 * Resolver for CallbackToFutureAdapter that pairs one stored b_2 object with the completer the
 * adapter supplies. It returns what Futures.f gives for mode 0, or what Futures.c gives for any
 * other mode.
 */
package androidx.camera.core.impl.utils.futures;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import fe.b_2;

public final class FuturesCompleterAttacher implements CallbackToFutureAdapter.Resolver {
    public final int mode;
    public final b_2 future;

    public FuturesCompleterAttacher(b_2 listenableFuture, int mode) {
        this.mode = mode;
        this.future = listenableFuture;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        int mode = this.mode;
        b_2 listenableFuture = this.future;
        // CallbackToFutureAdapter uses the returned object only as a debug tag for the resulting
        // future, not as its value.
        switch (mode) {
            case 0:
                return Futures.f(listenableFuture, completer);
            default:
                return Futures.c(listenableFuture, completer);
        }
    }
}

/*
 * Wraps another MenuPopup and forwards both calls to it. getData passes straight through.
 * updateData first wraps the caller's BiFunction in a DelegatingTransform, so the delegate
 * receives the wrapped function together with the unchanged continuation.
 */
package flow.delegate;

import app.media.MenuPopup;

import coroutine.Continuation;

import function.BiFunction;

import stream.PasskeyData;

public final class DelegatingFlow implements MenuPopup {
    public final MenuPopup delegate;

    public DelegatingFlow(MenuPopup menuPopup) {
        this.delegate = menuPopup;
    }

    @Override
    public final Object updateData(BiFunction biFunction, Continuation continuation) {
        DelegatingTransform transform = new DelegatingTransform(biFunction, null, 0);
        return this.delegate.updateData(transform, continuation);
    }

    @Override
    public final PasskeyData getData() {
        return this.delegate.getData();
    }
}

/*
 * A Disposable whose state lives in an AtomicReference; isDisposed and dispose both hand the held
 * reference to DisposableRefs, which does the work.
 */
package disposable;

import java.util.concurrent.atomic.AtomicReference;

import disposal.DisposableRefs;

/**
 * Holds a {@link Disposable} in an {@link AtomicReference}.
 */
public final class DisposableHolder implements Disposable {

	@Override
	public boolean isDisposed() {
		return DisposableRefs.isDisposed(resource.get());
	}

	@Override
	public void dispose() {
		DisposableRefs.dispose(resource);
	}

	public final AtomicReference<Disposable> resource = new AtomicReference<Disposable>();
}

/*
 * A one-shot Disposable that stores its action as the AtomicReference value; dispose swaps in null
 * and runs the action, and a null value marks it as disposed.
 */
package disposable;

import java.util.concurrent.atomic.AtomicReference;

import callbacks.ThrowingRunnable;

import errors.ErrorWrapper;

/**
 * A Disposable container that runs the held action once when disposed.
 */
public final class RunnableDisposable extends AtomicReference<Object> implements Disposable {
	public RunnableDisposable(final Object run, final int kind) {
		super(run);
		this.kind = kind;
	}

	@Override
	public boolean isDisposed() {
		return get() == null;
	}

	@Override
	public void dispose() {
		if (get() != null) {
			// getAndSet means only one of several racing dispose calls receives the action, so it
			// runs at most once.
			final Object r = getAndSet(null);
			if (r != null) {
				switch (kind) {
					// Kind 0 treats the action as a ThrowingRunnable and rethrows any failure
					// wrapped; any other kind runs it as a plain Runnable.
					case 0:
						try {
							((ThrowingRunnable) r).run();
						} catch (final Throwable ex) {
							throw ErrorWrapper.wrap(ex);
						}
						break;
					case 1:
					default:
						((Runnable) r).run();
				}
			}
		}
	}

	@Override
	public String toString() {
		switch (kind) {
			case 1:
				return "RunnableDisposable(disposed=" + isDisposed() + ", " + get() + ")";
		}
		return super.toString();
	}

	public final int kind;
}

package disposable;

import androidx.datastore.preferences.protobuf.l;

import java.util.ArrayList;
import java.util.List;

import app.exceptions.ErrorChecks;

import app.utils.MultipleErrorsException;

import disposal.DisposableContainer;

import errors.ErrorWrapper;

/**
 * Изменяемый контейнер Disposable, в который можно динамически добавлять и из которого можно удалять Disposable.
 * После {@link #dispose()} добавляемые Disposable немедленно освобождаются.
 *
 * <p><b>Внутренняя реализация:</b> элементы хранятся в хеш-таблице с открытой адресацией и линейным зондированием.
 */
public final class CompositeDisposable implements Disposable, DisposableContainer {

	/**
	 * Удаляет Disposable из контейнера, не освобождая его.
	 *
	 * @param disposable удаляемый Disposable, сравнивается через {@code equals}.
	 * @return {@code true} если Disposable был найден и удален
	 */
	@Override
	public boolean remove(final Disposable disposable) {
		// Unlocked fast path; checked again under the lock because dispose can run concurrently.
		if (disposed) {
			return false;
		}
		synchronized (this) {
			if (disposed) {
				return false;
			}
			final l set = table;
			if (set == null) {
				return false;
			}
			final Object[] entries = (Object[]) set.e;
			final int mask = set.b;

			// Spreads the hash and folds high bits into low before masking; the length is a power
			// of two, so the mask is length - 1.
			final int hash = disposable.hashCode() * -1640531527;
			int idx = (hash ^ hash >>> 16) & mask;

			final Object curr = entries[idx];
			if (curr == null) {
				return false;
			}
			if (curr.equals(disposable)) {
				set.T(entries, idx, mask);
				return true;
			}
			// Linear probing stops at the first empty slot, so the table must always keep at least
			// one slot empty.
			for (;;) {
				idx = (idx + 1) & mask;
				final Object entry = entries[idx];
				if (entry == null) {
					return false;
				}
				if (entry.equals(disposable)) {
					set.T(entries, idx, mask);
					return true;
				}
			}
		}
	}

	/**
	 * Удаляет и освобождает при необходимости текущую dispose.
	 *
	 * @param disposable the Disposable to remove and dispose, not null
	 * @return {@code true} если удаление успешно и {@code dispose} вызвано или {@code false} если удаление произошло неудачно
	 */
	@Override
	public boolean removeAndDispose(final Disposable disposable) {
		if (remove(disposable)) {
			// Disposed only when this container actually held it.
			disposable.dispose();
			return true;
		}
		return false;
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public boolean add(final Disposable disposable) {
		if (!disposed) {
			synchronized (this) {
				if (!disposed) {
					l set = table;
					if (set == null) {
						set = new l();
						// Начальная таблица на 16 ячеек с коэффициентом заполнения 0.75.
						final int capacity = 1 << 32 - Integer.numberOfLeadingZeros(15);
						set.b = capacity - 1;
						set.d = (int) (0.75F * capacity);
						set.e = new Object[capacity];
						table = set;
					}
					set.a(disposable);
					return true;
				}
			}
		}
		// A disposable added after dispose is disposed at once, and false is returned.
		disposable.dispose();
		return false;
	}

	@Override
	public void dispose() {
		if (disposed) {
			return;
		}
		final l set;
		List<Throwable> failures = null;
		synchronized (this) {
			if (disposed) {
				return;
			}

			// The table is detached under the lock and disposed outside it, so member callbacks
			// never run while this monitor is held.
			disposed = true;
			set = this.table;
			this.table = null;
		}

		if (set != null) {
			// Every member is disposed even when earlier ones throw; failures are collected and
			// reported after the loop.
			for (final Object obj : (Object[]) set.e) {
				if (obj instanceof Disposable) {
					try {
						((Disposable) obj).dispose();
					} catch (final Throwable ex) {
						ErrorChecks.check(ex);
						if (failures == null) {
							failures = new ArrayList<>();
						}
						failures.add(ex);
					}
				}
			}
			if (failures != null) {
				if (failures.size() == 1) {
					// A single failure is rethrown on its own; several are combined into
					// MultipleErrorsException.
					throw ErrorWrapper.wrap(failures.get(0));
				}
				throw new MultipleErrorsException(failures);
			}
		}
	}

	/**
	 * volatile so the unlocked fast-path checks see a finished dispose.
	 */
	public volatile boolean disposed;
	public l table;

}

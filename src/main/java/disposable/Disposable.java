package disposable;

/**
 * Ресурс, который можно освободить.
 */
public interface Disposable {

	/**
	 * Освобождает ресурс.
	 */
	void dispose();

	/**
	 * Возвращает значение {@code true}, если этот диспозабл был освобожден.
	 *
	 * @return {@code true} if this {@code disposable} was disposed
	 */
	boolean isDisposed();
}

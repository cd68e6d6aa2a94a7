/*
 * Removes one key from an owner's observer set at most once, dropping the owner entry when the set
 * empties, then closes the held lease outside the registry lock.
 */
package app.audio2

import java.util.concurrent.atomic.AtomicBoolean

internal class Registration(
    private val registry: LeaseCoordinator,
    private val owner: Any,
    private val key: Any,
    private val onClose: ModeLease
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        synchronized(registry) {
            val entry = registry.owners[owner]
            if (entry != null && entry.observers.remove(key) && entry.observers.isEmpty()) {
                registry.owners.remove(owner)
            }
        }
        onClose.close()
    }
}

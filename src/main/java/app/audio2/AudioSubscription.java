/*
 * Closing removes this subscription's listener from its owner, notifies that listener with TRUE
 * while holding the owner's lock, and releases the owner once no listeners remain.
 */
package app.audio2;

import kotlin.jvm.functions.Function1;

public final class AudioSubscription implements AutoCloseable {
    public final AudioFocusController2 owner;
    public final long id;

    public AudioSubscription(AudioFocusController2 owner, long id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final void close() {
        AudioFocusController2 owner = this.owner;
        long id = this.id;
        synchronized (owner) {
            Function1 callback = (Function1) owner.listeners.remove(Long.valueOf(id));
            // A missing entry, as on a second close, makes close a no-op.
            if (callback == null) {
                return;
            }
            callback.invoke(Boolean.TRUE);
            if (owner.listeners.isEmpty()) {
                owner.release(false);
            }
        }
    }
}

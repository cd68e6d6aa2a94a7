/*
 * Closing releases its registration and decrements the owning session's open count, at most once
 * per lease.
 */
package app.audio2;

public final class ScopedLease implements AutoCloseable {
    public final MediaSessionCore owner;
    public final Registration resource;
    public boolean released;

    public ScopedLease(MediaSessionCore mediaSessionCore, Registration registration) {
        this.owner = mediaSessionCore;
        this.resource = registration;
    }

    @Override
    public final void close() {
        MediaSessionCore mediaSessionCore = this.owner;
        // Under the owner's monitor, the released flag makes repeated closes no-ops, so openCount
        // drops only once.
        synchronized (mediaSessionCore) {
            if (!this.released) {
                this.released = true;
                this.resource.close();
                mediaSessionCore.openCount--;
            }
        }
    }
}

package app.rtc3;

public final class CancellableResource {
    public final long id;
    public final ConnectionHandle closeable;

    public volatile boolean active;
    /**
     * An optional pending call that should be cancelled when the resource is closed.
     */
    public volatile kotlinx.coroutines.Job pendingCall;

    public CancellableResource(long id, ConnectionHandle closeable) {
        this.id = id;
        this.closeable = closeable;
        this.active = true;
    }

    /**
     * Closes the handle before cancelling any pending call. The active flag is left unchanged.
     */
    public final void close() {
        this.closeable.close();

        // Read once into a local, so the null check and the cancel see the same call.
        kotlinx.coroutines.Job job = this.pendingCall;
        if (job != null) {
            job.cancel(null);
        }
    }
}

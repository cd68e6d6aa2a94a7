/*
 * Runnable that holds one ScheduledFuture and, on run, hands it to Futures.i when kind is 0 or to
 * Futures.b for any other kind.
 */
package androidx.camera.core.impl.utils.futures;

import java.util.concurrent.ScheduledFuture;

public final class FutureCancelRunnable implements Runnable {
    public final int kind;
    public final ScheduledFuture scheduledFuture;

    public FutureCancelRunnable(ScheduledFuture scheduledFuture, int kind) {
        this.kind = kind;
        this.scheduledFuture = scheduledFuture;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both fields are final, so repeated runs always take the same branch with the same
        // future.
        int kind = this.kind;
        ScheduledFuture scheduledFuture = this.scheduledFuture;
        switch (kind) {
            case 0:
                Futures.i(scheduledFuture);
                return;
            default:
                Futures.b(scheduledFuture);
                return;
        }
    }
}

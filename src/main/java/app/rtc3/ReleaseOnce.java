/*
 * Drops a holder reference at most once: the first invoke flips the flag from false to true and
 * releases, and later invokes do nothing and return Unit. Passing one flag to several instances
 * makes them share that single release.
 */
package app.rtc3;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class ReleaseOnce implements kotlin.jvm.functions.Function0 {
    public final AtomicBoolean released;
    public final PeerConnectionHolder holder;

    public ReleaseOnce(AtomicBoolean atomicBoolean, PeerConnectionHolder holder) {
        this.released = atomicBoolean;
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        AtomicBoolean atomicBoolean = this.released;
        if (atomicBoolean.compareAndSet(false, true)) {
            AtomicLong epochCounter = PeerConnectionHolder.epochCounter;
            holder.release();
        }
        return kotlin.Unit.INSTANCE;
    }
}

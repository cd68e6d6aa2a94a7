/*
 * One-shot gate built on AbstractQueuedSynchronizer. Shared acquires pass only once the state
 * reaches zero, each release lowers the state by one, and reset raises it back to the starting
 * count of 1.
 */
package sync.latch;

import java.util.concurrent.locks.AbstractQueuedSynchronizer;

public final class CountingLatch extends AbstractQueuedSynchronizer {

    public final int currentCount;

    public CountingLatch() {
        currentCount = 1;
        setState(currentCount);
    }

    public final int count() {
        return getState();
    }

    public final void reset() {
        setState(currentCount);
    }

    @Override
    public final int tryAcquireShared(final int acquires) {
        // Returning -1 while the count is positive makes the synchronizer block the caller.
        return getState() == 0 ? 1 : -1;
    }

    @Override
    public final boolean tryReleaseShared(final int releases) {
        //Decrement count; signal when transition to zero
        while (true) {
            final int c = getState();

            // A release at zero returns false, so extra releases neither take the count below zero
            // nor wake waiters again.
            if (c == 0) {
                return false;
            }

            final int nextc = c - 1;

            if (compareAndSetState(c, nextc)) {
                return nextc == 0;
            }
        }
    }
}

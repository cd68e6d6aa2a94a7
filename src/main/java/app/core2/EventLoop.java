/*
 * Abstract coroutine dispatcher that keeps a first-in, first-out queue of DispatchedTask objects
 * and a use counter. dispatch appends to the queue and processNextEvent runs one queued task per
 * call. Delayed tasks go to the shared DefaultExecutor. The two use-count methods adjust useCount,
 * and the decrement calls the subclass's shutdown.
 */
package app.core2;

import kotlin.collections.ArrayDeque;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.DefaultExecutor;
import kotlinx.coroutines.EventLoopImplBase;

public abstract class EventLoop extends CoroutineDispatcher {
    public ArrayDeque queue;
    public boolean shutdownRequested;
    /** Unconfined uses are counted in the upper 32 bits, other uses in the lower bits. */
    public long useCount;

    public final boolean processNextEvent() {
        ArrayDeque queue2 = this.queue;
        DispatchedTask removeFirst = null;
        if (queue2 == null) {
            return false;
        }
        // The emptiness check is needed because ArrayDeque.removeFirst throws on an empty deque;
        // with no queue or an empty one the method returns false and runs nothing.
        if (!queue2.isEmpty()) {
            removeFirst = (DispatchedTask) queue2.removeFirst();
        }
        DispatchedTask task = removeFirst;
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }

    public abstract long nextTime();

    public void scheduleDelayed(long timeMillis, EventLoopImplBase.DelayedTask task) {
        DefaultExecutor.INSTANCE.schedule(timeMillis, task);
    }

    public abstract void shutdown();

    public abstract Thread thread();

    public final void decrementUseCount(boolean unconfined) {
        long delta = unconfined ? ((long) 1) << 32 : 1;
        this.useCount -= delta;
        // Example: one unconfined and one other increment give 2^32 + 1; removing the other use
        // leaves 2^32, still positive, so shutdown is not called.
        if (this.useCount <= 0 && this.shutdownRequested) {
            shutdown();
        }
    }

    public final void dispatch(DispatchedTask task) {
        ArrayDeque queue2 = this.queue;
        if (queue2 == null) {
            // The queue is created lazily on the first dispatch, so processNextEvent must handle a
            // null queue.
            queue2 = new ArrayDeque();
            this.queue = queue2;
        }
        queue2.addLast(task);
    }

    public final void incrementUseCount(boolean unconfined) {
        long delta = unconfined ? ((long) 1) << 32 : 1;
        this.useCount += delta;
        if (!unconfined) {
            this.shutdownRequested = true;
        }
    }
}

/*
 * Resolver for CallbackToFutureAdapter that captures a b_2 object, a scheduled executor, a value,
 * a boolean and a millisecond count. It hands all five, plus the adapter's completer, to Futures.a
 * in one call.
 */
package androidx.camera.core.impl.utils.futures;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import fe.b_2;

import java.util.concurrent.ScheduledExecutorService;

public final class TimeoutCompleterAttacher implements CallbackToFutureAdapter.Resolver {
    public final b_2 future;
    public final boolean mayInterrupt;
    public final ScheduledExecutorService scheduledExecutor;
    public final long timeoutMillis;
    public final Object value;

    /**
     * The constructor takes timeoutMillis first, but Futures.a receives it just before the
     * completer, so callers must follow the constructor's order.
     */
    public TimeoutCompleterAttacher(long timeoutMillis, ScheduledExecutorService scheduledExecutor, Object value, boolean mayInterrupt, b_2 future) {
        this.future = future;
        this.scheduledExecutor = scheduledExecutor;
        this.value = value;
        this.mayInterrupt = mayInterrupt;
        this.timeoutMillis = timeoutMillis;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        return Futures.a(this.future, this.scheduledExecutor, this.value, this.mayInterrupt, this.timeoutMillis, completer);
    }
}

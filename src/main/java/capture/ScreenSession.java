package capture;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.media3.ReceiverDispatcher;
import app.rtc3.LifecycleThreadFactory;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Capture lifecycle of an interactive call: tasks run on one lifecycle thread while the state is
 * OPEN. Releasing closes the session and polls a teardown step until it reports done, then
 * completes {@link #releaseFuture}.
 */
public final class ScreenSession {
    /** Delay between two polls of a teardown step that is still pending. */
    private static final long POLL_INTERVAL_MS = 10L;

    public final Object lock = new Object();
    public volatile ConnectionState state = ConnectionState.OPEN;
    /** Completed once the teardown finishes; completed exceptionally when it throws. */
    public final CompletableFuture<Object> releaseFuture = new CompletableFuture<>();
    /** Set by the thread factory each time it creates the lifecycle thread. */
    public volatile Thread lifecycleThread;
    /** Receives the Throwable of a failed teardown. */
    private final Function1<Object, Object> failureHandler;
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(new LifecycleThreadFactory(this, 1));

    public ScreenSession(Function1<Object, Object> failureHandler) {
        this.failureHandler = failureHandler;
    }

    /**
     * Closes the session and runs the teardown step; while it returns false it is run again on
     * the lifecycle thread after a short delay.
     */
    public void pollUntil(ReceiverDispatcher step) {
        synchronized (lock) {
            state = ConnectionState.CLOSED;
        }
        Object done;
        try {
            done = step.invoke();
        } catch (Throwable thrown) {
            failureHandler.invoke(thrown);
            releaseFuture.completeExceptionally(thrown);
            executor.shutdown();
            return;
        }
        if (Boolean.TRUE.equals(done)) {
            releaseFuture.complete(Unit.INSTANCE);
            executor.shutdown();
        } else {
            executor.schedule(new DispatchRunnable(this, step, 0), POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }
}

/*
 * Provides one process-wide single-thread executor, created at class load with a named thread
 * factory, so tasks submitted to it run one at a time in submission order.
 */
package app.rtc3;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ExecutorHolder2 {

    public static final ExecutorService executor;

    static {
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(new com.pedro.common.socket.java.NamedThreadFactory(11));
        executor = singleThreadExecutor;
        new AtomicBoolean(false);
        kotlin.LazyKt.lazy(new unnamed.CodecFactory(17));
    }
}

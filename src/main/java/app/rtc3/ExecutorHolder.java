/*
 * On class load, creates one shared worker pool and two TimedExecutors that both submit to it.
 * Each executor has its own nanosecond clock reference and its own CodecFactory.
 */
package app.rtc3;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import media.output.TimedExecutor;
import unnamed.CodecFactory;

/**
 * Shared worker pool with at most one thread, and the two timed executors that run on it.
 */
public abstract class ExecutorHolder {

    public static final TimedExecutor timedExecutor;

    public static final TimedExecutor timedExecutor2;

    /**
     * A core size of 0, a maximum of 1 and an unbounded queue mean tasks from both executors run
     * one at a time on a single thread. That thread exits after 30 idle seconds and is recreated
     * when new work arrives.
     */
    public static final ThreadPoolExecutor workerPool = new ThreadPoolExecutor(0, 1,
            30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new com.pedro.common.socket.java.NamedThreadFactory(9));

    static {
        ElapsedRealtimeNanosRef nanoClock = ElapsedRealtimeNanosRef.INSTANCE;
        timedExecutor = new TimedExecutor(nanoClock, workerPool, new CodecFactory(15));

        ElapsedRealtimeNanosRef2 nanoClock2 = ElapsedRealtimeNanosRef2.INSTANCE;
        timedExecutor2 = new TimedExecutor(nanoClock2, workerPool, new CodecFactory(16));
    }
}

package transport.dispatch;

import scheduling.WorkScheduler;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import app.internal.MultiHolder;

import runtime.RuntimeConfig;

import backends.Uploader;

import app.callbacks.ClockSource;

/**
 * Only stores the dependencies it is given. Nothing is started or checked when it is constructed.
 */
public final class DispatchRuntime implements Scheduler {
    public final Uploader uploader;
    public final Executor executor;
    public final MultiHolder eventStore;
    public final WorkScheduler workScheduler;
    public final ClockSource clock;
    /**
     * The logger is named after RuntimeConfig, not this class, so its output appears under that
     * name.
     */
    public static final Logger LOGGER = Logger.getLogger(RuntimeConfig.class.getName());

    public DispatchRuntime(Executor executor, Uploader uploader, MultiHolder multiHolder, ClockSource clock, WorkScheduler workScheduler) {
        this.executor = executor;
        this.uploader = uploader;
        this.eventStore = multiHolder;
        this.clock = clock;
        this.workScheduler = workScheduler;
    }
}

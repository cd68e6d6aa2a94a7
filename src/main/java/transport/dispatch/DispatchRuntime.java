package transport.dispatch;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import agora.engine.SessionTask;

import app.callbacks.EventStore;

/**
 * Only stores the dependencies it is given. Nothing is started or checked when it is constructed;
 * schedule hands each event to the executor.
 */
public final class DispatchRuntime implements Scheduler {
    public final BackendRegistry uploader;
    public final Executor executor;
    public final EventStore eventStore;
    public final WorkScheduler workScheduler;
    public final SynchronizationGuard guard;
    /**
     * The logger is named after TransportRuntime, not this class, so its output appears under that
     * name.
     */
    public static final Logger LOGGER = Logger.getLogger(TransportRuntime.class.getName());

    public DispatchRuntime(Executor executor, BackendRegistry uploader, WorkScheduler workScheduler, EventStore eventStore, SynchronizationGuard guard) {
        this.executor = executor;
        this.uploader = uploader;
        this.workScheduler = workScheduler;
        this.eventStore = eventStore;
        this.guard = guard;
    }

    @Override
    public void schedule(TransportContext target, EventInternal event, TransportScheduleCallback callback) {
        executor.execute(new SessionTask(this, target, callback, event));
    }
}

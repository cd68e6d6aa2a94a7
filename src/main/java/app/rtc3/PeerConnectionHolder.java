/*
 * Reference-counts a PeerConnection so it is closed and disposed on a background thread only after
 * every user is done. The count starts at 1 for the owner; acquire adds one and release drops one,
 * and withConnection and tryWithConnection wrap a block in that pair. close marks the holder
 * disposed so no new acquire succeeds, queues the close task, then drops the owner's reference;
 * the release that reaches 0 queues the dispose task.
 */
package app.rtc3;

import kotlin.coroutines.Continuation;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.webrtc.PeerConnection;

public final class PeerConnectionHolder {
    public static final AtomicLong epochCounter = new AtomicLong(0L);
    /**
     * Shared by every holder and runs one task at a time; since close queues its task before
     * dropping the owner's reference, with paired acquire and release the close task runs before
     * the dispose task.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new com.pedro.common.socket.java.NamedThreadFactory(8));

    public final PeerConnection connection;
    public final long epoch;
    /**
     * Guards the disposed flag against acquire, so an acquire either completes before close marks
     * the holder or sees disposed and fails.
     */
    public final Object lock = new Object();
    public final AtomicInteger refCount = new AtomicInteger(1);

    public final AtomicBoolean disposeScheduled = new AtomicBoolean(false);

    public final AtomicBoolean closeRequested = new AtomicBoolean(false);

    public final AtomicBoolean closeScheduled = new AtomicBoolean(false);

    public volatile boolean disposed = false;

    public volatile kotlin.jvm.functions.Function0 onDisposed;

    public PeerConnectionHolder(PeerConnection connection, long epoch) {
        this.connection = connection;
        this.epoch = epoch;
    }

    /**
     * Returns true only when the block ran and false if the holder is closed or fully released;
     * the reference is returned in finally even if the block throws.
     */
    public final boolean withConnection(kotlin.jvm.functions.Function1 block) {
        if (!acquire()) {
            return false;
        }
        try {
            if (disposed) {
                return false;
            }
            block.invoke(connection);
        } finally {
            release();
        }
        return true;
    }

    public final boolean tryWithConnection(kotlin.jvm.functions.Function1 block) {
        if (!acquire()) {
            return false;
        }
        try {
            if (disposed) {
                return false;
            }
            block.invoke(connection);
        } finally {
            release();
        }
        return true;
    }

    /**
     * Only the first call proceeds; later calls return false without touching the count, so the
     * owner's reference is dropped exactly once.
     */
    public final boolean close(kotlin.jvm.functions.Function0 onDisposed) {
        if (!closeRequested.compareAndSet(false, true)) {
            return false;
        }
        // Stored before any release, so the dispose task that reads it finds it set.
        this.onDisposed = onDisposed;
        closing:
        {
            synchronized (lock) {
                if (disposed) {
                    break closing;
                }
                disposed = true;
            }
            if (closeScheduled.compareAndSet(false, true)) {
                executor.execute(new ConnectionCloser(this, 0));
            }
        }
        // Drops the reference taken at construction.
        release();
        return true;
    }

    public final void release() {
        if (refCount.decrementAndGet() == 0 && disposeScheduled.compareAndSet(false, true)) {
            executor.execute(new ConnectionCloser(this, 1));
        }
    }

    public final Object awaitWithTimeout(Continuation<? super org.webrtc.RTCStatsReport> continuation) {
        return WhepClient.Companion.readStats(this, continuation);
    }

    /**
     * Takes a reference unless the holder is closed or its count has already dropped to zero.
     */
    public final boolean acquire() {
        synchronized (lock) {
            if (disposed) {
                return false;
            }
            int current;
            do {
                current = refCount.get();
                if (current <= 0) {
                    return false;
                }
            } while (!refCount.compareAndSet(current, current + 1));
            return true;
        }
    }
}

/*
 * Holds a capture session's mutable state behind one lock: the current SessionSnapshot, version
 * and revision counters, and the pending and listener collections. prepare and close both bump
 * revision and reset the snapshot to IDLE. close also bumps version, clears pendingCallbacks, and
 * can latch closing so later prepare and close calls return early.
 */
package capture;

import com.pedro.library.base.k_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import app.media3.ReceiverDispatcher;

import app.rtc3.SessionPhase;
import app.rtc3.SessionSnapshot;

import codec.ClusterManager;

public final class CaptureSession {
  public final Object lock = new Object();
  public final LinkedHashSet<Object> pending = new LinkedHashSet<>();
  public final ArrayList<Object> listeners = new ArrayList<>();
  public final ArrayList<Object> pendingCallbacks = new ArrayList<>();
  public final CopyOnWriteArrayList<Object> closeListeners = new CopyOnWriteArrayList<>();
  public final ReceiverDispatcher executor;
  /**
   * Set to true only by close(true); after that, prepare and close return without doing anything.
   */
  public volatile boolean closing;
  /**
   * Replaced as a whole object, never mutated, so readers outside the lock see either the old or
   * the new snapshot.
   */
  public volatile SessionSnapshot state =
      new SessionSnapshot(SessionPhase.IDLE, false, false, false, null, null, null, null, null, null);
  /**
   * Only close bumps version, while both prepare and close bump revision: on a new session,
   * prepare gives revision 1, then close gives version 1 and revision 2.
   */
  public long version;
  public long revision;
  /** Whether capture may start; blocked keeps CaptureStartCheck's start check failing. */
  public final Policy policy = new Policy();

  /** The capture policy the start check reads. */
  public static final class Policy {
    public volatile boolean blocked;
  }

  public CaptureSession(
      ClusterManager rtcVersion,
      LifecycleCheck support,
      ReceiverDispatcher executor,
      ReceiverDispatcher scheduler,
      k_2 errorMapper,
      LifecycleCheck client
  ) {
    // Of the constructor arguments, only scheduler is stored, in the field named executor.
    this.executor = scheduler;
  }

  /** Prepares the open session for a new capture: a new revision, with the state back to IDLE. */
  public void prepare() {
    synchronized (lock) {
      if (closing) return;
      revision++;
      state = new SessionSnapshot(SessionPhase.IDLE, false, false, false, null, null, null, null, null, null);
    }
  }

  public void close(boolean completeListeners) {
    synchronized (lock) {
      if (closing) return;
      version++;
      revision++;
      // Runs before the pending check, so a close that throws has already bumped both counters and
      // dropped pendingCallbacks.
      pendingCallbacks.clear();
      Iterator<Object> iterator = pending.iterator();
      if (iterator.hasNext()) {
        // Any pending entry is rejected.
        if (iterator.next() == null) throw new NullPointerException();
        throw new ClassCastException();
      }
      pending.clear();
      // close(false) resets the state but leaves closing false, so the session can be prepared
      // again; close(true) latches it and drops closeListeners.
      this.closing = completeListeners;
      state = new SessionSnapshot(SessionPhase.IDLE, false, false, false, null, null, null, null, null, null);
      if (completeListeners) closeListeners.clear();
    }
  }

  public void checkNoListeners() {
    synchronized (lock) {
      ArrayList<Object> listeners = this.listeners;
      if (listeners == null || !listeners.isEmpty()) {
        Iterator<Object> iterator = listeners.iterator();
        if (iterator.hasNext()) {
          // Any registered listener is rejected.
          if (iterator.next() == null) throw new NullPointerException();
          throw new ClassCastException();
        }
      }
    }
  }
}

/*
 * Creates threads for one of two owners chosen by kind, naming each thread and storing the newest
 * thread back on its owner. Kind 0 serves a WhipClient, and every other kind serves a
 * ScreenSession. Each call overwrites the owner's field, so it always holds the latest thread
 * made.
 */
package app.rtc3;

import java.util.concurrent.ThreadFactory;

public final class LifecycleThreadFactory implements ThreadFactory {
  public final int kind;
  public final Object owner;

  public LifecycleThreadFactory(Object owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final Thread newThread(Runnable runnable) {
    int kind = this.kind;
    Object owner = this.owner;
    switch (kind) {
      case 0: {
        WhipClient whipClient = (WhipClient) owner;
        Thread thread = new Thread(runnable, "whip-capture-lifecycle");
        // As a daemon thread, it does not keep the JVM running on its own.
        thread.setDaemon(true);
        whipClient.captureLifecycleThread = thread;
        return thread;
      }
      default:
        // No daemon flag is set here, so this thread takes its daemon status from the thread that
        // creates it.
        return ((capture.ScreenSession) owner).lifecycleThread = new Thread(runnable, "InteractiveCaptureLifecycle");
    }
  }
}

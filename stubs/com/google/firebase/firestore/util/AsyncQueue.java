// Stand-in for Cloud Firestore's AsyncQueue (com.google.firebase.firestore.util), which no registry here serves;
// only the statics the app calls (R8 names of its lambdas) are here.
package com.google.firebase.firestore.util;

import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public final class AsyncQueue {
  private AsyncQueue() {}

  /** Runs task, keeping what it throws in failure[0], and releases the waiting caller. */
  public static void b(Runnable task, Throwable[] failure, Semaphore done) {
    try {
      task.run();
    } catch (Throwable t) {
      failure[0] = t;
    } finally {
      done.release();
    }
  }

  /** Runs callable and finishes tcs with its result or its exception. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void c(Callable<?> callable, Executor executor, TaskCompletionSource tcs) {
    try {
      tcs.setResult(callable.call());
    } catch (Exception e) {
      tcs.setException(e);
    }
  }
}

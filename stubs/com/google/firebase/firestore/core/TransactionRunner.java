// Stand-in for Cloud Firestore's TransactionRunner (com.google.firebase.firestore.core), which no registry here serves;
// only the statics the app calls (R8 names of its completion lambdas) are here.
package com.google.firebase.firestore.core;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Runs a transaction's user function and commit, and finishes its task with the outcome. */
public class TransactionRunner {
  private final TaskCompletionSource<Object> taskSource = new TaskCompletionSource<>();

  public Task<Object> getTask() { return taskSource.getTask(); }

  /** The user function's task finished: a failure ends the run, a success waits for the commit. */
  @SuppressWarnings("unchecked")
  public static void a(TransactionRunner runner, Transaction transaction, Task userTask) {
    if (!userTask.isSuccessful()) {
      runner.taskSource.trySetException(userTask.getException());
    }
  }

  /** The commit finished: the run gives the user function's result, or the commit's error. */
  @SuppressWarnings("unchecked")
  public static void c(TransactionRunner runner, Task userTask, Task commitTask) {
    if (commitTask.isSuccessful()) {
      runner.taskSource.trySetResult(userTask.getResult());
    } else {
      runner.taskSource.trySetException(commitTask.getException());
    }
  }
}

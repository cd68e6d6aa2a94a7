// Stand-in for Cloud Firestore's LoadBundleTask (com.google.firebase.firestore), which no registry here serves.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Progress of loading one bundle; finishes with the number of documents loaded or an error. */
public class LoadBundleTask {
  private final TaskCompletionSource<Integer> completion = new TaskCompletionSource<>();

  public void setResult(int documentsLoaded) { completion.trySetResult(documentsLoaded); }
  public void setException(Exception error) { completion.trySetException(error); }
  public Task<Integer> getTask() { return completion.getTask(); }
}

// Stand-in for Cloud Firestore's core Transaction (com.google.firebase.firestore.core), which no registry here serves.
package com.google.firebase.firestore.core;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;

/** A transaction's reads so far. */
public class Transaction {
  private final List<Object> readDocuments = new ArrayList<>();

  public synchronized List<Object> getReadDocuments() { return new ArrayList<>(readDocuments); }

  /** Lookup continuation: records the documents read and gives them on. */
  public static Object a(Transaction transaction, Task<?> task) throws Exception {
    if (!task.isSuccessful()) {
      Exception error = task.getException();
      throw error != null ? error : new IllegalStateException("lookup failed");
    }
    Object result = task.getResult();
    synchronized (transaction) {
      if (result instanceof List) transaction.readDocuments.addAll((List<?>) result);
      else if (result != null) transaction.readDocuments.add(result);
    }
    return result;
  }
}

// Stand-in for Cloud Firestore's FirestoreClient (com.google.firebase.firestore.core), which no registry here serves;
// only the statics the app calls (R8 names of its queued lambdas) are here. State is kept in memory.
package com.google.firebase.firestore.core;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.LoadBundleTask;
import com.google.firebase.firestore.auth.User;
import com.google.firebase.firestore.bundle.BundleReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirestoreClient {
  private volatile User user = User.UNAUTHENTICATED;
  private final List<Object> writes = new ArrayList<>();
  private final List<Object> removedListeners = new ArrayList<>();
  private final Map<String, Object> namedQueries = new HashMap<>();
  private final List<byte[]> bundles = new ArrayList<>();

  public User getUser() { return user; }
  public synchronized List<Object> getWrites() { return new ArrayList<>(writes); }
  public synchronized void putNamedQuery(String name, Object query) { namedQueries.put(name, query); }

  /** Loads a bundle: keeps its bytes and finishes the load task. */
  public static void c(FirestoreClient client, BundleReader reader, LoadBundleTask task) {
    try {
      byte[] bytes = reader.readAll();
      synchronized (client) { client.bundles.add(bytes); }
      task.setResult(0);
    } catch (Exception e) {
      task.setException(e);
    }
  }

  /** Applies a batch of writes. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void e(FirestoreClient client, List<?> mutations, TaskCompletionSource tcs) {
    synchronized (client) { client.writes.addAll(mutations); }
    tcs.trySetResult(null);
  }

  /** Looks up a named query from a loaded bundle; null when there is none of that name. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void i(FirestoreClient client, String queryName, TaskCompletionSource tcs) {
    Object query;
    synchronized (client) { query = client.namedQueries.get(queryName); }
    tcs.trySetResult(query);
  }

  /** Removes listeners from the client. */
  public static void q(List<?> listeners, FirestoreClient client) {
    synchronized (client) { client.removedListeners.addAll(listeners); }
  }

  /** Waits for pending writes; writes here are applied at once, so it finishes directly. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void s(FirestoreClient client, TaskCompletionSource tcs) {
    tcs.trySetResult(null);
  }

  /** The signed-in user changed. */
  public static void u(FirestoreClient client, User user) {
    client.user = user;
  }
}

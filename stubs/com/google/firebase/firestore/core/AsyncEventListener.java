// Stand-in for Cloud Firestore's AsyncEventListener (com.google.firebase.firestore.core), which no registry here serves.
package com.google.firebase.firestore.core;

import com.google.firebase.firestore.FirebaseFirestoreException;
import java.util.function.BiConsumer;

/** Delivers events to a listener until it is muted. */
public final class AsyncEventListener<T> {
  private final BiConsumer<T, FirebaseFirestoreException> listener;
  private volatile boolean muted;

  public AsyncEventListener(BiConsumer<T, FirebaseFirestoreException> listener) {
    this.listener = listener;
  }

  public void mute() { muted = true; }

  /** Queued delivery of one event; dropped when the listener was muted meanwhile. */
  public static <T> void a(AsyncEventListener<T> listener, T value, FirebaseFirestoreException error) {
    if (!listener.muted) listener.listener.accept(value, error);
  }
}

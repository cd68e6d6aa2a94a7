// Stand-in for cloud_firestore's TransactionStreamHandler (io.flutter.plugins.firebase.firestore.streamhandler), a Flutter plugin that no registry serves.
package io.flutter.plugins.firebase.firestore.streamhandler;

import com.google.firebase.firestore.Transaction;

public final class TransactionStreamHandler {
  private TransactionStreamHandler() {}

  /** Told when the Firestore transaction behind a Dart transaction has started. */
  public interface OnTransactionStartedListener {
    void onStarted(Transaction transaction);
  }
}

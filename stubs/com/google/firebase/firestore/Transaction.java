// Stand-in for Cloud Firestore's Transaction (com.google.firebase.firestore), which no registry here serves.
package com.google.firebase.firestore;

/** The public handle of a running transaction, wrapping the core one. */
public class Transaction {
  private final com.google.firebase.firestore.core.Transaction transaction;

  public Transaction(com.google.firebase.firestore.core.Transaction transaction) {
    this.transaction = transaction;
  }

  public com.google.firebase.firestore.core.Transaction getCoreTransaction() { return transaction; }
}

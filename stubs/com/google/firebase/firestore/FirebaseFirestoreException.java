// Stand-in for Cloud Firestore's FirebaseFirestoreException (com.google.firebase.firestore), which no registry here serves.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
  public FirebaseFirestoreException(String message) {
    super(message);
  }
}

// Stand-in for Cloud Firestore's User (com.google.firebase.firestore.auth), which no registry here serves.
package com.google.firebase.firestore.auth;

/** The signed-in user Firestore acts as; a null uid is the unauthenticated user. */
public final class User {
  public static final User UNAUTHENTICATED = new User(null);

  private final String uid;

  public User(String uid) { this.uid = uid; }

  public String getUid() { return uid; }
  public boolean isAuthenticated() { return uid != null; }
}

// Stand-in for Cloud Firestore's FirebaseAuthCredentialsProvider (com.google.firebase.firestore.auth), which no registry here serves.
package com.google.firebase.firestore.auth;

import com.google.firebase.inject.Provider;

public final class FirebaseAuthCredentialsProvider {
  private volatile Object internalAuthProvider;

  public Object getInternalAuthProvider() { return internalAuthProvider; }

  /** The deferred auth component became available: keeps what it provides. */
  public static void b(FirebaseAuthCredentialsProvider provider, Provider<?> authProvider) {
    synchronized (provider) {
      provider.internalAuthProvider = authProvider.get();
    }
  }
}

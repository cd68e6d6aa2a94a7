// Stand-in for RootEncoder's ConnectChecker (com.pedro.common), whose library is not served.
package com.pedro.common;

/** Receives the outcome of a stream connection. */
public interface ConnectChecker {
  void onConnectionFailed(String reason);
}

package com.pedro.common;

/**
 * Reports why a connection attempt failed.
 */
public interface ConnectFailureDiagnosticListener {
  /**
   * Receives the failure reason text together with a structured diagnostic object.
   */
  void onConnectionFailed(String reason,
      com.pedro.common.ConnectFailureDiagnostic diagnostic);
}

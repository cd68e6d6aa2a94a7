/*
 * Reports a connection failure to the ConnectChecker at most once per attempt: notifyOnce claims a
 * shared atomic flag that only beginAttempt clears, so beginAttempt must run before each new
 * attempt.
 */
package com.pedro.rtmp.rtmp

import com.pedro.common.ConnectChecker
import com.pedro.common.ConnectFailureDiagnostic
import com.pedro.common.ConnectFailureDiagnosticListener
import com.pedro.common.onMainThread
import java.util.concurrent.atomic.AtomicBoolean

class RtmpConnectionFailureNotifier(
  internal val connectChecker: ConnectChecker,
  private val mainDispatcher: suspend (() -> Unit) -> Unit = { onMainThread(it) },
) {

  private val notificationClaimed = AtomicBoolean(false)

  fun beginAttempt() {
    notificationClaimed.set(false)
  }

  suspend fun notifyOnce(
    reason: String,
    diagnostic: ConnectFailureDiagnostic?,
  ): Boolean {
    // Only the first caller since beginAttempt passes this check; any other gets false and sends
    // nothing.
    if (!notificationClaimed.compareAndSet(false, true)) return false
    mainDispatcher {
      // Checkers that implement ConnectFailureDiagnosticListener get the diagnostic too; plain
      // checkers get only the reason.
      when (val checker = connectChecker) {
        is ConnectFailureDiagnosticListener -> checker.onConnectionFailed(reason, diagnostic)
        else -> checker.onConnectionFailed(reason)
      }
    }
    return true
  }
}

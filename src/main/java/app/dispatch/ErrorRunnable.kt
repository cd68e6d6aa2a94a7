package app.dispatch

import app.dispatch.m

/**
 * [Runnable] that reports a failure through the controller's callback;
 * [kind] selects the error message.
 */
class ErrorRunnable(
  val controller: m,
  val kind: Int,
) : Runnable {
  override fun run() {
    // Both messages use error code 1. Kind 0 reports a selector launch failure, and any other kind
    // reports missing provider data.
    when (kind) {
      0 -> { controller.f.onError(o1.h_2(1, "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.")) }
      else -> { controller.f.onError(o1.h_2(1, "No provider data returned.")) }
    }
  }
}

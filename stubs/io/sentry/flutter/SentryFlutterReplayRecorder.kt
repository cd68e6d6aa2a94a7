// Stand-in for sentry_flutter's SentryFlutterReplayRecorder (io.sentry.flutter), a Flutter plugin class that no registry serves.
package io.sentry.flutter

import io.sentry.IScope
import kotlin.jvm.internal.Ref

object SentryFlutterReplayRecorder {
  /**
   * Reads the scope's replay id into [holder] (a Ref.ObjectRef, typed Any here because the app's
   * R8 name for it is its own).
   */
  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun a(holder: Any?, scope: IScope) {
    (holder as? Ref.ObjectRef<Any?>)?.element = scope.replayId.toString()
  }
}

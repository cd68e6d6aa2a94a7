// Stand-in for an R8-named class of google_sign_in_android (io.flutter.plugins.googlesignin.a_2), a Flutter plugin that no registry serves:
// the pending Pigeon reply of one host-API call, answered with a wrapped result or error.
package io.flutter.plugins.googlesignin

import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel

class a_2(@JvmField val b: BasicMessageChannel.Reply<Any?>) : (Result<Any?>) -> Unit {
  /** Answers the call: an error as [class name, toString, cause and stack trace], a value as [value]. */
  override fun invoke(result: Result<Any?>) {
    val error = result.exceptionOrNull()
    if (error != null) {
      b.reply(listOf(error.javaClass.simpleName, error.toString(), "Cause: " + error.cause + ", Stacktrace: " + Log.getStackTraceString(error)))
    } else {
      b.reply(listOf(result.getOrNull()))
    }
  }
}

// Stand-in for google_sign_in_android's GoogleSignInPlugin (io.flutter.plugins.googlesignin), a Flutter plugin that no registry serves;
// the Delegate statics the app calls (R8 names of its callback lambdas), and GoogleSignInApi set up
// with a plain implementation: Google's sign-in service is not rebuilt, so there is no server
// client id, getting a credential or an authorization fails, and clearing or revoking succeeds.
package io.flutter.plugins.googlesignin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugins.PigeonStandIns

class GoogleSignInPlugin : FlutterPlugin, GoogleSignInApi {
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) =
    GoogleSignInApi.setUp(binding.binaryMessenger, this)

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) =
    GoogleSignInApi.setUp(binding.binaryMessenger, null)

  override fun call(method: String, args: List<Any?>): Any? = null

  override fun call(method: String, args: List<Any?>, callback: (Any?) -> Any?) {
    callback(PigeonStandIns.result {
      if (method == "getCredential" || method == "authorize") {
        throw UnsupportedOperationException("$method: Google sign-in is not in this build")
      }
      null
    })
  }

  /**
   * The callbacks of the sign-in calls. Each one answers the Dart side's callback, a one-argument
   * function taking a Kotlin Result; the callbacks are typed Any because the app's own R8 names
   * stand for them.
   */
  object Delegate {
    @Suppress("UNCHECKED_CAST")
    private fun reply(callback: Any?, result: Result<Any?>): Any {
      (callback as (Result<Any?>) -> Unit).invoke(result)
      return Unit
    }

    /** Sign-out finished. */
    @JvmStatic
    fun b(callback: Any?, unused: Void?): Any = reply(callback, Result.success(Unit))

    /** Disconnect finished. */
    @JvmStatic
    fun g(callback: Any?, unused: Void?): Any = reply(callback, Result.success(Unit))

    /** A sign-in step failed. */
    @JvmStatic
    fun c(callback: Any?, error: Exception): Any = reply(callback, Result.failure(error))

    /** Clearing the authorization token failed. */
    @JvmStatic
    fun e(callback: Any?, error: Exception): Any = reply(callback, Result.failure(error))

    /** Authorization failed. */
    @JvmStatic
    fun i(callback: Any?, error: Exception): Any = reply(callback, Result.failure(error))

    /** Authorization gave its result. */
    @JvmStatic
    fun d(callback: Any?, value: Any?): Any = reply(callback, Result.success(value))

    /** Clearing the authorization token succeeded. */
    @JvmStatic
    fun f(callback: Any?, value: Any?): Any = reply(callback, Result.success(value))

    /** The credential request gave its result. */
    @JvmStatic
    fun h(callback: Any?, value: Any?): Any = reply(callback, Result.success(value))
  }
}

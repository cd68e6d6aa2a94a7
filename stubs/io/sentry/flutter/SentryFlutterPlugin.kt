// Stand-in for sentry_flutter's SentryFlutterPlugin (io.sentry.flutter), a Flutter plugin that no registry serves.
package io.sentry.flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.sentry.IScope
import io.sentry.Sentry

/**
 * Attaches the "sentry_flutter" method channel. The Dart side's scope calls ("setContexts",
 * "removeContexts") are applied to the current Sentry scope; others are not implemented here.
 */
class SentryFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  private var channel: MethodChannel? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, "sentry_flutter").also { it.setMethodCallHandler(this) }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel?.setMethodCallHandler(null)
    channel = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "setContexts" -> {
        val key = call.argument<String>("key")
        val value = call.argument<Any?>("value")
        if (key == null) {
          result.error("5", "Arguments are null", null)
          return
        }
        Sentry.configureScope { scope -> c(key, value, scope) }
        result.success("")
      }
      "removeContexts" -> {
        val key = call.argument<String>("key")
        if (key == null) {
          result.error("6", "Arguments are null", null)
          return
        }
        Sentry.configureScope { scope -> b(key, scope) }
        result.success("")
      }
      else -> result.notImplemented()
    }
  }

  companion object {
    /** Removes the context stored under [key]. */
    @JvmStatic
    fun b(key: String, scope: IScope) {
      scope.removeContexts(key)
    }

    /** Stores [value] as the context under [key]; null values are not stored. */
    @JvmStatic
    fun c(key: String, value: Any?, scope: IScope) {
      if (value != null) scope.setContexts(key, value)
    }
  }
}

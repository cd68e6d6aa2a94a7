// Stand-in for shared_preferences_android's SharedPreferencesPlugin (io.flutter.plugins.sharedpreferences),
// a Flutter plugin that no registry serves: it sets up SharedPreferencesApi on the
// "FlutterSharedPreferences" file, whose "flutter."-prefixed keys the app's own code reads too.
package io.flutter.plugins.sharedpreferences

import android.content.Context
import android.content.SharedPreferences
import io.flutter.embedding.engine.plugins.FlutterPlugin

class SharedPreferencesPlugin : FlutterPlugin, SharedPreferencesApi {
    private lateinit var preferences: SharedPreferences

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        preferences = binding.applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        SharedPreferencesApi.setUp(binding.binaryMessenger, this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        SharedPreferencesApi.setUp(binding.binaryMessenger, null)
    }

    /**
     * Setters take (key, value) and answer whether the value was written; ints are kept as longs,
     * doubles as strings behind [DOUBLE_TAG], encoded lists as strings, plain lists as string sets.
     * clear and getAll take (prefix, allowList) and act on the keys with that prefix (and in the
     * list, when there is one); getAll answers each value in the type it was set with.
     */
    override fun call(method: String, args: List<Any?>): Any? {
        val key = args[0] as String
        val edit = preferences.edit()
        when (method) {
            "remove" -> edit.remove(key)
            "setBool" -> edit.putBoolean(key, args[1] as Boolean)
            "setString", "setEncodedStringList" -> edit.putString(key, args[1] as String)
            "setInt" -> edit.putLong(key, (args[1] as Number).toLong())
            "setDouble" -> edit.putString(key, DOUBLE_TAG + args[1])
            "setDeprecatedStringList" -> edit.putStringSet(key, (args[1] as List<*>).map { it as String }.toSet())
            else -> {
                val allowList = (args[1] as List<*>?)?.toSet()
                val selected = preferences.all.filterKeys { it.startsWith(key) && (allowList == null || it in allowList) }
                if (method == "getAll") return selected.mapValues { (_, value) ->
                    when {
                        value is String && value.startsWith(DOUBLE_TAG) -> value.removePrefix(DOUBLE_TAG).toDouble()
                        value is Set<*> -> value.toList()
                        else -> value
                    }
                }
                selected.keys.forEach { edit.remove(it) }
            }
        }
        return edit.commit()
    }

    private companion object {
        /** Marks a stored string as a double, so that getAll tells it from a string set as text. */
        const val DOUBLE_TAG = "shared_preferences.double:"
    }
}

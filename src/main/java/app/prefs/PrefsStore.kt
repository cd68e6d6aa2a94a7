package app.prefs

import android.content.SharedPreferences
import font.fallback.AppPrefs
import org.json.JSONArray

/**
 * Typed writes to the native "app_shared" preferences. Doubles are stored as raw long bits, and their
 * keys are listed under "__double_keys__" so readers can turn them back into doubles.
 */
object PrefsStore {
    private const val DOUBLE_KEYS = "__double_keys__"

    val primaryPrefs: SharedPreferences?
        get() = AppPrefs.appSharedPrefs

    val flutterPrefs: SharedPreferences?
        get() = AppPrefs.flutterSharedPrefs

    /** Does nothing while the preferences are not set up. */
    fun write(value: Any, key: String) {
        val prefs = primaryPrefs ?: return
        val editor = prefs.edit()
        // A copy is edited; the set returned by getStringSet must not be modified.
        val doubleKeys = prefs.getStringSet(DOUBLE_KEYS, emptySet())?.toMutableSet() ?: LinkedHashSet()
        if (value is Double || value is Float) {
            editor.putLong(key, (value as Number).toDouble().toRawBits())
            doubleKeys.add(key)
        } else {
            doubleKeys.remove(key)
            when (value) {
                is String -> editor.putString(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                // A list is kept as its JSON text: a string set is no value the message codec sends.
                is Collection<*> -> editor.putString(key, JSONArray(value).toString())
                else -> editor.putString(key, value.toString())
            }
        }
        editor.putStringSet(DOUBLE_KEYS, doubleKeys)
        editor.apply()
    }
}

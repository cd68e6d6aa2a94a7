package font.fallback

import android.content.SharedPreferences

/**
 * Process-wide SharedPreferences handles (native "app_shared" and Flutter's
 * "FlutterSharedPreferences"), set up by MainActivity and PushHandler.
 */
object AppPrefs {
    /** The native "app_shared" preferences. */
    @JvmField
    @Volatile
    var appSharedPrefs: SharedPreferences? = null

    /** Flutter's "FlutterSharedPreferences"; shared_preferences keys carry a "flutter." prefix. */
    @JvmField
    @Volatile
    var flutterSharedPrefs: SharedPreferences? = null

    // The same two handles under the names their other callers use.
    var appShared: SharedPreferences? by ::appSharedPrefs
    var nativePrefs: SharedPreferences? by ::appSharedPrefs
    var preferences: SharedPreferences? by ::appSharedPrefs
    var prefs: SharedPreferences? by ::appSharedPrefs
    var flutterShared: SharedPreferences? by ::flutterSharedPrefs
    var flutterPrefs: SharedPreferences? by ::flutterSharedPrefs
}

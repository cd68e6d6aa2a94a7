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
}

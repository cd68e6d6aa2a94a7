package app.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's default settings file ("<package>_preferences"), where the camera keeps its choices
 * (last used lens, front-camera mirroring, photo quality, shutter sound, resolution indexes).
 */
class PreferenceStore(context: Context) {
    @JvmField
    val preferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
}

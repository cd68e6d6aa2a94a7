package app.call.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Loads the call screen's bundled pictures (button icons, network icons, stage backgrounds) from
 * the app assets under "rtc_sdk/", the folder the call-screen animation also comes from. Decoded
 * bitmaps are kept for the life of the process, so each file is read once.
 */
object PhaseKind {
    private const val ASSET_DIR = "rtc_sdk/"

    private val cache = HashMap<String, Bitmap>()

    /**
     * The bitmap of asset [name] (for example "call_button_end.png"), or null when the file is
     * missing or cannot be decoded; a failed load is tried again next time.
     */
    @JvmStatic
    fun load(context: Context, name: String): Bitmap? {
        synchronized(cache) {
            cache[name]?.let { return it }
        }
        val bitmap = try {
            context.assets.open(ASSET_DIR + name).use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } ?: return null
        synchronized(cache) {
            cache[name] = bitmap
        }
        return bitmap
    }

    /** The call screen's name for [load]. */
    @JvmStatic
    fun loadBackground(context: Context, name: String): Bitmap? = load(context, name)

    /** Like [load]; a null or empty name gives null. */
    @JvmStatic
    fun loadBitmap(context: Context, name: String?): Bitmap? =
        if (name.isNullOrEmpty()) null else load(context, name)
}

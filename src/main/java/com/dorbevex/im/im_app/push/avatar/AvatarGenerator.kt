/*
 * Draws a letter avatar: generate takes the uppercased first character of displayName, maps seed
 * to one of eight palette slots, and calls readHexValues for the palette on every run. The palette
 * is a JSON list of eight hex strings in the "FlutterSharedPreferences" file, and a missing or
 * malformed value falls back to FALLBACK_HEX. The result is a bitmap with a filled circle and the
 * letter centered on it in bold, or null when there is no letter or drawing throws.
 */
package com.dorbevex.im.im_app.push.avatar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import com.dorbevex.im.im_app.push.PushLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Generates a 200×200 circular letter avatar from the first character of displayName,
 * filled with the palette color picked by seed.
 * Returns null if displayName is empty or on any error.
 */
class AvatarGenerator(
    private val context: Context,
    private val seed: Int,
    private val displayName: String,
) {

    /**
     * Returns eight RGB values without alpha and never throws, because a missing key, a wrong
     * count and a parse error all return FALLBACK_HEX.
     */
    private fun readHexValues(): LongArray {
        val sp = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val json = sp.getString(SP_KEY, null)
        if (json == null) {
            PushLog.i(SCOPE, "SP key '$SP_KEY' missing → fallback (cold start before bootstrap?)")
            return FALLBACK_HEX
        }
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            val list: List<String> = Gson().fromJson(json, type)
            if (list.size != 8) {
                PushLog.w(SCOPE, "SP list.size=${list.size} != 8 → fallback")
                return FALLBACK_HEX
            }
            // Each entry must be bare hex digits: "E4555E" parses, but a prefix such as "#" makes
            // toLong throw, and the whole list then falls back.
            list.map { it.toLong(16) }.toLongArray()
        } catch (e: Exception) {
            PushLog.w(SCOPE, "SP parse failed: ${e.message} → fallback")
            FALLBACK_HEX
        }
    }

    fun generate(): Bitmap? {
        val char = displayName.firstOrNull()?.toString()?.uppercase()
        if (char.isNullOrEmpty()) {
            PushLog.i(SCOPE, "generate: empty displayName → return null (let NotificationDispatcher fallback)")
            return null
        }
        return try {
            // Kotlin's % keeps the sign of seed, so adding 8 and taking % 8 again maps any seed
            // into 0..7. For example, seed -3 gives -3, then 5, then 5.
            val index = ((seed % 8) + 8) % 8
            val palette = readHexValues()
            // Palette values carry no alpha, so OR-ing in 0xFF000000 makes the color opaque before
            // it is narrowed to Int.
            val targetColor = (palette[index] or 0xFF000000L).toInt()

            val bitmap = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawCircle(
                AVATAR_SIZE / 2f, AVATAR_SIZE / 2f, AVATAR_SIZE / 2f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = targetColor }
            )
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = (TEXT_HEX or 0xFF000000L).toInt()
                textAlign = Paint.Align.CENTER
                textSize = AVATAR_SIZE * 0.4f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            val metrics = textPaint.fontMetrics
            val cx = AVATAR_SIZE / 2f
            // Shifts the baseline so the glyph box sits vertically centered: with ascent -74 and
            // descent 19, cy = 100 + 46.5 - 19 = 127.5.
            val cy = AVATAR_SIZE / 2f + (metrics.descent - metrics.ascent) / 2 - metrics.descent
            canvas.drawText(char, cx, cy, textPaint)

            PushLog.i(SCOPE, "generate OK: seed=$seed index=$index short='$char' hex=#${palette[index].toString(16).padStart(6, '0').uppercase()}")
            bitmap
        } catch (e: Exception) {
            PushLog.e(SCOPE, "generate FAILED: ${e.message}", e)
            null
        }
    }

    companion object {
        private const val SCOPE = "Avatar"
        private const val SP_KEY = "flutter.__avatar_palette"
        private const val AVATAR_SIZE = 200
        private const val TEXT_HEX: Long = 0xFFFFFF

        /**
         * Palette used when the SharedPreferences value is missing or invalid.
         */
        private val FALLBACK_HEX = longArrayOf(
            0xE4555EL,
            0xF38745L,
            0xE99800L,
            0x4CB954L,
            0x656BF7L,
            0x3592EAL,
            0x03A2C3L,
            0xB55DD5L
        )
    }
}

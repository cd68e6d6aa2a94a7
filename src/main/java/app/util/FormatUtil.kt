package app.util

import androidx.media3.container.Mp4Box

/** Media format helpers. */
object FormatUtil {
    /** The four characters of a four-character code (media3's Mp4Box.getBoxTypeString). */
    @JvmStatic
    fun fourCcToString(code: Int): String = Mp4Box.getBoxTypeString(code)
}

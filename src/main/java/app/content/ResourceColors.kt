package app.content

import android.content.Context
import androidx.core.content.ContextCompat

/** Reads a colour resource through AndroidX's ContextCompat. */
object ResourceColors {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)
}

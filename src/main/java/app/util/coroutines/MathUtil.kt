package app.util.coroutines

import android.content.Context
import app.avatar.ViewBounds
import app.prefs.PreferenceStore
import kotlin.math.roundToInt as kotlinRoundToInt

/**
 * Small numeric helpers shared by the call-screen layout and the camera code.
 */
object MathUtil {

    /**
     * A size taken as [ratio] of [minDim], raised to [min] and then capped at [max] when those are
     * set, so [max] wins when the two conflict. Gives null when there is no ratio or the result is
     * not a positive number, which callers treat as "cannot be sized".
     */
    @JvmStatic
    fun fitTextSize(minDim: Float, ratio: Double?, min: Double?, max: Double?): Float? {
        if (ratio == null) return null
        var size = minDim * ratio.toFloat()
        if (min != null) size = size.coerceAtLeast(min.toFloat())
        if (max != null) size = size.coerceAtMost(max.toFloat())
        return if (size.isNaN() || size <= 0f) null else size
    }

    /** True when [bounds] has a positive size and lies wholly inside a [width] x [height] area. */
    @JvmStatic
    fun fitsWithin(bounds: ViewBounds, width: Float, height: Float): Boolean =
        bounds.width > 0f && bounds.height > 0f && bounds.left >= 0f && bounds.top >= 0f &&
            bounds.left + bounds.width <= width && bounds.top + bounds.height <= height

    /** Rounds to the nearest Int, halves upwards (Math.round), as kotlin.math.roundToInt does. */
    @JvmStatic
    fun roundToInt(value: Double): Int = value.kotlinRoundToInt()

    @JvmStatic
    fun roundToInt(value: Float): Int = value.kotlinRoundToInt()

    /** The settings the camera code reads and writes, kept in the app's default preferences file. */
    @JvmStatic
    fun getPreferenceStore(context: Context): PreferenceStore = PreferenceStore(context)
}

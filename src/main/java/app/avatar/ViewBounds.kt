package app.avatar

import kotlin.math.min

/**
 * Bounds of a component placed inside a slot, in px relative to the slot: left/top corner plus
 * size.
 */
data class ViewBounds(val left: Float, val top: Float, val width: Float, val height: Float) {
    /** Side of the largest square that fits, e.g. the avatar circle's diameter. */
    val size: Float
        get() = min(width, height)

    fun centerX(): Float = left + width / 2f
}

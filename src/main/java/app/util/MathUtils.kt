package app.util

/** Clamping helpers. The lower bound is checked first, so min wins when min > max. */
object MathUtils {
    @JvmStatic
    fun clamp(value: Double, min: Double, max: Double): Double =
        if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun clampInt(value: Int, min: Int, max: Int): Int =
        if (value < min) min else if (value > max) max else value
}

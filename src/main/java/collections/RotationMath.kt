package collections

/** Rotation helpers for video frames, whose rotation is one of 0, 90, 180 or 270 degrees. */
object RotationMath {
    /** [degrees] rounded to the nearest quarter turn and brought into 0..270; -90 gives 270. */
    @JvmStatic
    fun normalize(degrees: Int): Int {
        val quarter = Math.round(degrees / 90.0).toInt() * 90
        return ((quarter % 360) + 360) % 360
    }
}

package app.collect

/** The compatible brands of a media file, as four-character codes. */
class BrandList(@JvmField val values: IntArray) {
    val size: Int
        get() = values.size

    companion object {
        @JvmField
        val EMPTY = BrandList(IntArray(0))
    }
}

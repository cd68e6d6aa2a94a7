package app.helpers

/** Reading of channel-argument maps where a missing value is null. */
object MapValues {
    /** The number under [key] as a double; null when it is missing, not a number or not finite. */
    @JvmStatic
    fun doubleOrNull(key: String, args: Map<*, *>): Double? =
        (args[key] as? Number)?.toDouble()?.takeIf { it.isFinite() }
}

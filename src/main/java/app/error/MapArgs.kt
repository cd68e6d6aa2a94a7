package app.error

/** Reading of channel-argument maps with a fallback. */
object MapArgs {
    /**
     * The number under [key] as a double; [default] when it is missing, not a number or not
     * finite.
     */
    @JvmStatic
    fun readDouble(key: String, args: Map<*, *>, default: Double): Double {
        val value = (args[key] as? Number)?.toDouble() ?: return default
        return if (value.isFinite()) value else default
    }
}

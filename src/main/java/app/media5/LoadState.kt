package app.media5

/**
 * Whether the shared load has run and when. [lock] lets one loader in at a time; [loaded] and
 * [loadedAt] are read and written under [monitor].
 */
object LoadState {
    @JvmField val lock = Any()
    @JvmField val monitor = Any()
    @JvmField var loaded: Boolean = false
    @JvmField var loadedAt: Long = 0L

    /** Wall-clock time in milliseconds. */
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}

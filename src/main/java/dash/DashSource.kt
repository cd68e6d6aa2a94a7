package dash

/** A DASH media source whose clock offset follows the server time and whose manifest is then processed again. */
interface DashSource {
    var elapsedRealtimeOffsetMs: Long

    fun processManifest(scheduleRefresh: Boolean)
}

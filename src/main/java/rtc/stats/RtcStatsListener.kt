package rtc.stats

/** Receives each stats sample the periodic collector builds. */
interface RtcStatsListener {
    fun onStats(rtcStatsSnapshot: RtcStatsSnapshot)
}

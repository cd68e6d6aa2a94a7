package app.extract

/** Receives the tracks and the seek map an extractor finds. */
interface TrackOutputSink {
    fun createTrack(id: Int, type: Int): TrackSink

    /** Called once every track has been created. */
    fun endTracks()

    fun setSeekMap(seekIndex: SeekIndex)
}

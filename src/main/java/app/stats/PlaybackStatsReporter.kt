package app.stats

/** Reports playback statistics of the WHEP player; nothing sets one yet. */
interface PlaybackStatsReporter

package render

/**
 * Per-instance marker a stats snapshot carries outside its data fields; RtcStatsSnapshot gives
 * each instance a fresh one and nothing else reads it.
 */
class RenderPending

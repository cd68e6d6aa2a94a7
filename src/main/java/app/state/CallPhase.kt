package app.state

/**
 * Phase of an RtcCallCore call, reported to its listener through onPhaseChanged. RtcCallCore.setPhase
 * ignores an error phase replacing another error phase.
 */
sealed class CallPhase

/** No call: before joining and after leaving. */
object IdlePhase : CallPhase()

/** Joining the channel is under way. */
object JoiningPhase : CallPhase()

/** The call failed. */
object ErrorPhase : CallPhase()

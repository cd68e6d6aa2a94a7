package app.rtc3

import session.RtcSession

/**
 * Where audio device events of a call come from: the session whose local audio state they move
 * (LeaveTask.applyState).
 */
class AudioEventSource(@JvmField val session: RtcSession)

package session

import app.rtc4.RtcCallCore

/** One start of a call: the call core built for it and the generation it was given. */
class CallAttempt(val backend: RtcCallCore, val generation: Long)

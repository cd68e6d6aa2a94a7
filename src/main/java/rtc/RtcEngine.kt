package rtc

/** The UU call session as the call engine's event dispatch names it. */
typealias RtcEngine = app.rtc3.RtcSession

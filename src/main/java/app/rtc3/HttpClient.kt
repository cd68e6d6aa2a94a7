package app.rtc3

/** The WHIP publisher as the room's publish controller names it. */
typealias HttpClient = WhipClient

package rtc

/** The WHIP publisher ([app.rtc3.WhipClient]) as the WHIP session names it. */
typealias WhipClient = app.rtc3.WhipClient

package app.rtc3

/** A failed WHIP negotiation, either transient (retry) or fatal. */
interface WhipFailure

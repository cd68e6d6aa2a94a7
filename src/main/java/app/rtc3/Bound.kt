package app.rtc3

/** The final reply of a slot bind retry loop (the other endings are the StateMarker objects). */
data class Bound(val reply: Reply)

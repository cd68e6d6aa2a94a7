package app.events

/** Hears numbered events with their payload (the merged factories of app.media4). */
interface Provider2 {
    fun onEvent(code: Int, payload: Any?)
}

package app.audio2

/** Observer of an [ObserverRegistry]: hears each new [DesiredState], including the final closed one. */
fun interface AudioRouteListener {
    fun onStateChanged(state: DesiredState)
}

package app.listeners

/** Told that the stream it watches has changed; LeaveTask.accept notifies a whole set of them. */
fun interface ChangeListener {
    fun onChanged()
}

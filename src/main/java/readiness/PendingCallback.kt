package readiness

/** Told that the value it waited for is now in its PendingHolder. */
fun interface PendingCallback {
    fun notifyReady()
}

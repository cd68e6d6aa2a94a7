package qoe

/** Gives the session and call the current records belong to; null when none is open. */
interface SessionIdentitySource {
    fun currentSessionId(): String?

    fun currentCallId(): String?
}

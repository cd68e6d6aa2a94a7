package passkeyapi

/** Answer of a credential-state signal: done, or the failure. */
interface SignalCallback {
    fun onSuccess()

    fun onError(error: Throwable)
}

package passkeyapi

/** Answer of a restore-credential creation: the parsed registration, or the failure. */
interface RestoreCallback {
    fun onSuccess(result: RegistrationResponse)

    fun onError(error: Throwable)
}

package passkeyapi

/**
 * Error sent back over the passkeys channel: code, message and details go to the Dart side as
 * they are.
 */
class PasskeyError(
    @JvmField val code: String,
    override val message: String?,
    @JvmField val details: Any?
) : Throwable(message)

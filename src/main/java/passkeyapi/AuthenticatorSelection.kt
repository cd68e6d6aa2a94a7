package passkeyapi

/** authenticatorSelection of a passkey registration. */
class AuthenticatorSelection(
    @JvmField var authenticatorAttachment: String?,
    @JvmField var requireResidentKey: Boolean,
    @JvmField var residentKey: String?,
    @JvmField var userVerification: String?
)

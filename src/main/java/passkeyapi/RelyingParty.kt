package passkeyapi

/** Relying party of a passkey request. */
class RelyingParty(
    @JvmField var id: String?,
    @JvmField var name: String?
)

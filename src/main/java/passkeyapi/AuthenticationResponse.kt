package passkeyapi

/** Result of a passkey authentication, read from the platform's authentication response JSON. */
class AuthenticationResponse {
    lateinit var id: String
    lateinit var rawId: String
    lateinit var clientDataJSON: String
    lateinit var authenticatorData: String
    lateinit var signature: String
    lateinit var userHandle: String
    var clientExtensionResults: Map<String, Any?>? = null
}

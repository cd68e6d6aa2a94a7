package passkeyapi

/** Result of a passkey registration, read from the platform's registration response JSON. */
class RegistrationResponse {
    lateinit var id: String
    lateinit var rawId: String
    lateinit var clientDataJSON: String
    lateinit var attestationObject: String
    var transports: List<String> = emptyList()
    var clientExtensionResults: Map<String, Any?>? = null
}

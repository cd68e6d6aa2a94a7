package credentials.dom

import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.domerrors.DomError

/**
 * DOM error raised while creating a public key credential.
 *
 * @param request the request whose type is appended to the error type
 * @param message the error message
 */
class CreatePublicKeyCredentialDomException(
    request: DomError,
    message: String
) :
    CreateCredentialException(
        type = "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/" +
            request.type,
        errorMessage = message
    ) {
    /**
     * Built from the same prefix and request type as the value passed to the superclass, so this
     * override reports the same string.
     */
    override val type: String =
        "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/" +
            request.type

    /**
     * Kotlin runs initializers in declaration order, so this check must stay below the type
     * initializer to read it after it is set.
     */
    init {
        require(type.isNotEmpty()) { "type must not be empty" }
    }
}

package credentialsupport

import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.NoCredentialException

/**
 * The two error converters the credentials controllers hand over as function references
 * (ReferenceInvoker kinds 0/7 and 1/6): an error type and message reported through the result
 * receiver become the matching create or get exception. They map the types as
 * credentials-play-services-auth's CredentialProviderBaseController does, whose own converters are
 * internal to that library.
 */
object UrlHelper {
    /** A create error: canceled, interrupted, anything else unknown. */
    fun build(errorType: String?, message: String?): CreateCredentialException = when (errorType) {
        "CREATE_CANCELED" -> CreateCredentialCancellationException(message)
        "CREATE_INTERRUPTED" -> CreateCredentialInterruptedException(message)
        else -> CreateCredentialUnknownException(message)
    }

    /** A get error: canceled, interrupted, no credentials, anything else unknown. */
    fun parse(errorType: String?, message: String?): GetCredentialException = when (errorType) {
        "GET_CANCELED_TAG" -> GetCredentialCancellationException(message)
        "GET_INTERRUPTED" -> GetCredentialInterruptedException(message)
        "GET_NO_CREDENTIALS" -> NoCredentialException(message)
        else -> GetCredentialUnknownException(message)
    }
}

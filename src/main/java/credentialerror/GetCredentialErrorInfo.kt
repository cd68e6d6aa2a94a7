package credentialerror

import androidx.credentials.exceptions.GetCredentialException

/** A failed credential request (androidx.credentials' GetCredentialException). */
typealias GetCredentialErrorInfo = GetCredentialException

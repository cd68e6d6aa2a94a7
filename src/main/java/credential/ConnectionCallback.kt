package credential

import androidx.credentials.GetCredentialResponse

/** The answer to a credential request (androidx.credentials' GetCredentialResponse). */
typealias ConnectionCallback = GetCredentialResponse

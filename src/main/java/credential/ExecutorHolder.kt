package credential

import androidx.credentials.CredentialManagerCallback

/** The callback an app gives androidx.credentials for a request's result or error. */
typealias ExecutorHolder = CredentialManagerCallback<*, *>

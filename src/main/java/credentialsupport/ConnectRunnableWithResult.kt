package credentialsupport

import androidx.credentials.CredentialManagerCallback
import credential.ExecutorHolder

/** Hands a stored request outcome to its callback: kind 0 a result, any other kind an error. */
class ConnectRunnableWithResult(private val callback: ExecutorHolder, private val value: Any, private val kind: Int) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> (callback as CredentialManagerCallback<Any?, *>).onResult(value)
            else -> (callback as CredentialManagerCallback<*, Any>).onError(value)
        }
    }
}

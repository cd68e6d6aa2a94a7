package bridges

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.SignalCredentialStateResponse
import androidx.credentials.exceptions.publickeycredential.SignalCredentialStateException
import passkeyapi.SignalCallback

/**
 * Passes the Credential Manager's answer to a credential-state signal on to the plugin's
 * callback (kind 15 is the only kind used).
 */
class SignalResultBridge(
    @JvmField val callback: Any?,
    @JvmField val kind: Int
) : CredentialManagerCallback<SignalCredentialStateResponse, SignalCredentialStateException> {

    override fun onResult(result: SignalCredentialStateResponse) {
        (callback as SignalCallback).onSuccess()
    }

    override fun onError(e: SignalCredentialStateException) {
        (callback as SignalCallback).onError(e)
    }
}

/*
 * Wraps the provider that ProviderFactory.providerFor chose, so code can send it a credential
 * state signal without holding the library's provider type.
 */
package credentialclient

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.SignalCredentialStateRequest
import androidx.credentials.SignalCredentialStateResponse
import androidx.credentials.exceptions.publickeycredential.SignalCredentialStateException
import java.util.concurrent.Executor

/** A credential provider that Credential Manager picked. */
class ProviderHandle(private val provider: CredentialProvider) {
    fun onSignalCredentialState(
        request: SignalCredentialStateRequest,
        executor: Executor,
        callback: CredentialManagerCallback<SignalCredentialStateResponse, SignalCredentialStateException>,
    ) {
        // The response or SignalCredentialStateException reaches the callback through the
        // executor, as the provider delivers it.
        provider.onSignalCredentialState(request, executor, callback)
    }
}

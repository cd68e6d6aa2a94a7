/*
 * Replaces Android's CredentialManager under Robolectric on API 34 and up with a shadow whose get
 * and create calls keep no state and ignore the request, context and cancellation signal. Each
 * reports a failure to the caller's OutcomeReceiver, so code under test takes its no-provider
 * path.
 */
package host

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's credential service (Robolectric has none): a device on which no credential provider
 * is enabled, so each request fails as Android reports it there.
 */
@Implements(CredentialManager::class, minSdk = 34)
class NoProviderCredentialManager {
    /**
     * Answers every get request with a no-credential error.
     */
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        // The error is posted through the caller's executor, not given straight to the callback,
        // so it arrives on the thread the caller chose.
        executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential provider is enabled")) }
    }

    @Implementation
    fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // Creation fails with TYPE_NO_CREATE_OPTIONS rather than a no-credential type, again
        // through the caller's executor.
        executor.execute { callback.onError(CreateCredentialException(CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "No credential provider is enabled")) }
    }
}

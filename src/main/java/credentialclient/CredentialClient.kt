/*
 * Forwards credential create requests to one androidx.credentials CredentialManager made from the
 * constructor's context, after turning each CreateRequest into the library's request type.
 */
package credentialclient

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.CreateCredentialException
import java.util.concurrent.Executor

/** AndroidX's Credential Manager for [context]. */
class CredentialClient(@JvmField val context: Context) {
    private val manager = CredentialManager.create(context)

    fun createCredentialAsync(
        context: Context,
        request: CreateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // The context parameter shadows the property and is what the manager gets for this call;
        // toRequest runs first, on the calling thread.
        manager.createCredentialAsync(context, request.toRequest(), cancellationSignal, executor, callback)
    }
}

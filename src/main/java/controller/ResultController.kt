package controller

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.Executor

/**
 * A begin-sign-in credentials request in flight: the caller's [executor] and the [callback] that
 * gets the request's response or error on it. (androidx.credentials' own controller of this flow,
 * CredentialProviderBeginSignInController, is internal to the library.)
 */
class ResultController(
    private val callbackExecutor: Executor,
    val callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
) {
    fun executor(): Executor = callbackExecutor
}

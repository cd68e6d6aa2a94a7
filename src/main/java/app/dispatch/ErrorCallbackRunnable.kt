/*
 * Reports an error to the owner's callback; kind 0 replaces a null error with a
 * CreateCredentialUnknownException, other kinds pass it unchanged.
 */
package app.dispatch

import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.CredentialManagerCallback

// callback is the create controller's CredentialManagerCallback (the controller class is internal to androidx.credentials).
class ErrorCallbackRunnable(val callback: CredentialManagerCallback<*, CreateCredentialException>, val error: CreateCredentialException?, val kind: Int) : Runnable {
    override fun run() { when (kind) { 0 -> callback.onError(error ?: CreateCredentialUnknownException("No provider data returned")); else -> callback.onError(error!!) } }
}

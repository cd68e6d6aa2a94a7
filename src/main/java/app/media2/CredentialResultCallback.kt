package app.media2

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialException
import passkeyapi.ReplyWrapper

/**
 * Answer of a request for a password or a passkey: a password is sent as its id and password,
 * a passkey and any failure as for a passkey sign-in.
 */
class CredentialResultCallback(@JvmField val callback: ReplyWrapper) :
    CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {

    private val passkey = TaggedHandler<GetCredentialResponse, GetCredentialException>(callback, 13)

    override fun onResult(result: GetCredentialResponse) {
        val credential = result.credential
        if (credential is PasswordCredential) {
            callback.results.add(0, listOf(credential.id, credential.password))
            callback.channelReply.reply(callback.results)
            return
        }
        passkey.onResult(result)
    }

    override fun onError(e: GetCredentialException) {
        passkey.onError(e)
    }
}

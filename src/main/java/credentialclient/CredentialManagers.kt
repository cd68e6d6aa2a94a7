package credentialclient

import android.content.Context

/** Makes the Credential Manager of a context. */
object CredentialManagers {
    @JvmStatic
    fun create(context: Context): CredentialClient = CredentialClient(context)
}

package credentialclient

import android.os.Bundle
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateRestoreCredentialRequest
import requestinfo.RequestDisplayInfo

/**
 * A create request by credential type, with its data bundles and display info. Credential Manager
 * is given the request of that type: a restore credential request from its request JSON and backup
 * flag, any other type as the library builds it from the bundles.
 */
class CreateRequest(
    @JvmField val type: String,
    @JvmField val credentialData: Bundle,
    @JvmField val candidateQueryData: Bundle,
    @JvmField val displayInfo: RequestDisplayInfo,
) {
    fun toRequest(): CreateCredentialRequest =
        if (type == "androidx.credentials.TYPE_RESTORE_CREDENTIAL") {
            CreateRestoreCredentialRequest(
                credentialData.getString("androidx.credentials.BUNDLE_KEY_CREATE_RESTORE_CREDENTIAL_REQUEST")!!,
                credentialData.getBoolean("androidx.credentials.BUNDLE_KEY_SHOULD_BACKUP_TO_CLOUD"),
            )
        } else {
            CreateCredentialRequest.createFrom(type, credentialData, candidateQueryData, false)
        }
}

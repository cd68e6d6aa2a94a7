package requestinfo

import androidx.credentials.CreateCredentialRequest

/** What Credential Manager shows of a create request's user, as its DisplayInfo; an empty user id is refused. */
class RequestDisplayInfo(userId: CharSequence, userDisplayName: CharSequence?) {
    @JvmField
    val info = CreateCredentialRequest.DisplayInfo(userId, userDisplayName)
}

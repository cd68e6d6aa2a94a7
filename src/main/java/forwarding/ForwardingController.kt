package forwarding

import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.CreateCredentialException
import java.util.concurrent.Executor

/**
 * A create-credential request in flight whose result or error is forwarded to the caller's
 * [callback] on the caller's [executor].
 * (androidx.credentials' own controllers of the create flows are internal to the library.)
 */
class ForwardingController(
    @JvmField val executor: Executor,
    val callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
)

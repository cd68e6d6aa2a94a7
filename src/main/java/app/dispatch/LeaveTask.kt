package app.dispatch

import androidx.credentials.CredentialManagerCallback
import app.call.ConnectResult
import java.util.concurrent.Executor

/**
 * Stand-in: the state of androidx.credentials' CreateDigitalCredentialController that its error
 * task reads (internal in the library): the executor and the callback the app gave.
 */
class LeaveTask(
    @JvmField val executor: Executor,
    @JvmField val callback: CredentialManagerCallback<Any?, ConnectResult>,
)

package rtc

import androidx.credentials.CredentialManagerCallback
import credential.ExecutorHolder

/** Hands a stored request result to its callback; kind 28 is the only kind posted. */
class PeerConnectionTask(private val kind: Int, private val callback: ExecutorHolder, private val value: Any?) : Runnable {
    override fun run() {
        @Suppress("UNCHECKED_CAST")
        (callback as CredentialManagerCallback<Any?, *>).onResult(value)
    }
}

package app.dispatch

import androidx.credentials.CredentialManagerCallback

/**
 * [Runnable] posted to a caller's executor; [kind] selects what it does with [target].
 * - 12: tells the credentials callback (target) that clearing the credential state succeeded,
 *   which carries no value.
 */
class ExecutorTask(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            12 -> {
                @Suppress("UNCHECKED_CAST")
                (target as CredentialManagerCallback<Any?, *>).onResult(null)
            }
            else -> throw IllegalArgumentException("ExecutorTask kind $kind")
        }
    }
}

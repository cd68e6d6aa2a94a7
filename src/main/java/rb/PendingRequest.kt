package rb

import android.os.Bundle
import com.google.android.gms.tasks.TaskCompletionSource
import h6.RequestException

/** Stand-in: a cloud-messaging request waiting for its reply (obfuscated in the library). */
class PendingRequest(@JvmField val requestId: Int) {
    @JvmField
    val result = TaskCompletionSource<Bundle>()

    fun reject(error: RequestException) {
        result.trySetException(error)
    }
}

package app.fido

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ApiMetadata
import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.fido.zzh
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * Binder callback of the FIDO service's boolean query: a result completes [source] with it, a
 * failure status fails [source] with an ApiException.
 */
class TaskCompletionCallback(private val source: TaskCompletionSource<*>) : zzh() {
    @Suppress("UNCHECKED_CAST")
    override fun zzb(result: Boolean, metadata: ApiMetadata?) {
        (source as TaskCompletionSource<Boolean>).setResult(result)
    }

    override fun zzc(status: Status, metadata: ApiMetadata?) {
        source.setException(ApiException(status))
    }
}

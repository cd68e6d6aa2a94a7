/*
 * Receives the one reply of a Play services restore-credential call and completes a task with its
 * result or its failure. The binder descriptor is chosen by kind. The reply parcel is read as a
 * Status and then a response whose type also depends on kind.
 */
package app.core4

import android.os.Parcel
import com.google.android.gms.auth.blockstore.restorecredential.CreateRestoreCredentialResponse
import com.google.android.gms.auth.blockstore.restorecredential.GetRestoreCredentialResponse
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.internal.auth_blockstore.zzb
import com.google.android.gms.internal.auth_blockstore.zzc
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * Binder callback of one restore-credential request: kind 1 answers a create request, kind 2 a get
 * request, any other kind a clear request. The service's status and response complete [source].
 */
class CredentialCallback(private val kind: Int, private val source: TaskCompletionSource<*>) : zzb(descriptorFor(kind)) {

    @Suppress("UNCHECKED_CAST")
    override fun dispatchTransaction(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Only transaction code 1 carries the reply; any other code returns false and is left
        // unhandled.
        if (code != 1) return false
        val status = zzc.zza(data, Status.CREATOR) as Status
        val response: Any? = when (kind) {
            1 -> zzc.zza(data, CreateRestoreCredentialResponse.CREATOR)
            2 -> zzc.zza(data, GetRestoreCredentialResponse.CREATOR)
            else -> zzc.zzd(data)
        }
        // The status and the response must be read in this order, and then nothing may be left
        // unread in the parcel.
        enforceNoDataAvail(data)
        // A successful status sets the response as the task's result; a failed status makes the
        // task fail with an ApiException.
        TaskUtil.setResultOrApiException(status, response, source as TaskCompletionSource<Any?>)
        return true
    }

    private companion object {
        /**
         * Kinds 1 and 2 name the create and get callbacks; every other kind, including 0 or a
         * negative value, falls to the clear callback.
         */
        fun descriptorFor(kind: Int): String = "com.google.android.gms.auth.blockstore.restorecredential.internal." + when (kind) {
            1 -> "ICreateRestoreCredentialCallback"
            2 -> "IGetRestoreCredentialCallback"
            else -> "IClearRestoreCredentialCallback"
        }
    }
}

package credentialsupport

import com.google.android.gms.common.api.CommonStatusCodes

/** Play services status codes after which a credential request may be tried again. */
object RetryableStatusCodes {
    @JvmField
    val codes: Set<Int> = setOf(CommonStatusCodes.NETWORK_ERROR, CommonStatusCodes.CONNECTION_SUSPENDED_DURING_CALL)
}

package errorcodes

import com.google.android.gms.common.api.CommonStatusCodes

/** Play services status codes after which a credentials request counts as interrupted (worth retrying). */
object ErrorCodes {
    @JvmField
    val retryableStatusCodes: Set<Int> = setOf(CommonStatusCodes.NETWORK_ERROR, CommonStatusCodes.CONNECTION_SUSPENDED_DURING_CALL)
}

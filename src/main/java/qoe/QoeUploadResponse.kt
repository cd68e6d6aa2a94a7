/*
 * Server reply to an upload; every field may be absent and then defaults to null.
 */
package qoe

data class QoeUploadResponse(
    val code: Int? = null,
    val message: String? = null,
    val accepted: Int? = null,
    val serverTime: Long? = null,
    @JvmField
    val policyVersion: String? = null,
)

/*
 * WhipFailure data with detail, error code, phase (WHIP_POST by default), and optional HTTP status
 * and server request id. @JvmField exposes the properties as plain Java fields.
 */
package app.rtc3

data class TransientFailure(
    @JvmField
    val detail: String,
    @JvmField
    val cause: Exception? = null,
    @JvmField
    val errorCode: String,
    @JvmField
    val phase: String = "WHIP_POST",
    @JvmField val httpStatus: Int? = null,
    @JvmField
    val classificationSource: String,
    @JvmField
    val transportDetailCode: String,
    @JvmField
    val serverRequestId: String? = null,
) : WhipFailure

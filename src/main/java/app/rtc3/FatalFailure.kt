/*
 * Holds one failure's detail, codes, phase and classification source as an immutable record that
 * is compared by value.
 */
package app.rtc3

/**
 * Phase defaults to WHIP_POST; the cause, HTTP status and server request id may be null.
 */
data class FatalFailure(
    @JvmField
    val detail: String,
    @JvmField
    val cause: Exception? = null,
    @JvmField
    val errorCode: String,
    @JvmField
    val phase: String = "WHIP_POST",
    @JvmField
    val httpStatus: Int? = null,
    @JvmField
    val classificationSource: String,
    @JvmField
    val transportDetailCode: String,
    @JvmField
    val serverRequestId: String? = null,
) : Listener

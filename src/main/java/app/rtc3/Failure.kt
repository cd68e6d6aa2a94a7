/*
 * One error report: a code and detail, plus an optional fatal flag, HTTP status and diagnostic
 * identifiers.
 */
package app.rtc3

data class Failure(
    val errorCode: String,
    val detail: String,
    val fatal: Boolean = false,
    val httpStatus: Int? = null,
    val classificationSource: String? = null,
    val transportDetailCode: String? = null,
    val tokenExpiryDeltaSec: Int? = null,
    val serverRequestId: String? = null,
) : AbstractHandle()

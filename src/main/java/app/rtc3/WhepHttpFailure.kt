/*
 * Describes a failed WHEP HTTP exchange; the secondary constructor fixes the classification source
 * to HTTP_STATUS and leaves the token expiry null.
 */
package app.rtc3

/**
 * Failure result of a WHEP HTTP exchange.
 */
data class WhepHttpFailure(
    val errorCode: String,
    val fatal: Boolean,
    val classificationSource: String? = "HTTP_STATUS",
    val transportDetailCode: String? = null,
    val tokenExpiryDeltaSec: Int? = null,
) {
    constructor(errorCode: String, transportDetailCode: String?, fatal: Boolean) :
        this(errorCode, fatal, "HTTP_STATUS", transportDetailCode, null)
}

package app.rtc3

/**
 * Phase defaults to WHIP_POST; httpStatus and serverRequestId stay null unless given.
 */
data class FatalFailure(
    val detail: String,
    val cause: Exception? = null,
    val errorCode: String,
    val phase: String = "WHIP_POST",
    val httpStatus: Int? = null,
    val classificationSource: String,
    val transportDetailCode: String,
    val serverRequestId: String? = null,
) : Listener

package app.rtc4

/**
 * username and credential may be null. uris is a mutable list held by reference.
 */
data class TurnCredentials(
    val uris: ArrayList<String>,
    val username: String?,
    val credential: String?,
)

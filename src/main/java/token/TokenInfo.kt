package token

/**
 * Fields of a parsed access token "vhost|scopeId|subjectId|expireTime[|type]|authToken"; for an
 * interactive token scopeId is the channel name and subjectId the user id.
 */
data class TokenInfo(
    val vhost: String,
    val scopeId: String,
    val subjectId: String,
    val expireEpochSecond: Long,
    val tokenType: TokenType?,
    val authToken: String,
    val raw: String,
) {
    companion object {
        @JvmField val VHOST_PATTERN = Regex("[A-Za-z0-9.-]+")
        /** A '|' or any whitespace, which scopeId and subjectId must not contain. */
        @JvmField val SCOPE_PATTERN = Regex("[|\\s]")
        @JvmField val TOKEN_PATTERN = Regex("[A-Za-z0-9]+")
        @JvmField val HEX_PATTERN = Regex("[0-9a-fA-F]+")
    }
}

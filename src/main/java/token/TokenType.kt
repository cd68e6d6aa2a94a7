package token

/** Type tag of a six-segment access token; five-segment (live) tokens have none. */
enum class TokenType {
    INTERACTIVE,
}

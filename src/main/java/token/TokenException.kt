package token

/** Thrown when an access token cannot be parsed. */
class TokenException(message: String) : Exception(message)

package app.token

/** A parsed interactive-call token ([token.TokenInfo]), as the call core names it. */
typealias InteractiveToken = token.TokenInfo

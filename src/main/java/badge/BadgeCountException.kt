package badge

/** The launcher badge could not be set. */
class BadgeCountException(message: String) : Exception(message)

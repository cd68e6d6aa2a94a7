package h6

/** Stand-in: play-services-cloud-messaging's request failure (obfuscated in the library). */
class RequestException(message: String?, cause: Throwable?) : Exception(message, cause)

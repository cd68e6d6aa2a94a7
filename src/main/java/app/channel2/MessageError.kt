package app.channel2

/**
 * Error a Flutter API reply carries back to the sender: a code, a message and details.
 */
class MessageError(val code: String, override val message: String?, val details: Any?) : RuntimeException()

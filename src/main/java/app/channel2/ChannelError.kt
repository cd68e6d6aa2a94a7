package app.channel2

/**
 * Error carrying a code, a message and details back to the caller.
 *
 * @property code The error code.
 * @property message The error message.
 * @property details The error details.
 */
class ChannelError
/**
 * Throw this to set the exact code and details of an error reply.
 */
constructor(val code: String, override val message: String?, val details: Any?) : RuntimeException()

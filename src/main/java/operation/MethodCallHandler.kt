package operation

/** Receives the outcome of one database method call: a result, or an error code and message. */
interface MethodCallHandler {
    fun success(results: Any?)

    fun error(errorCode: Any?, errorMessage: String?)
}

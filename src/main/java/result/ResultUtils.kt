package result

/** Hands the outcome of a Flutter API call to the callback its sender gave. */
object ResultUtils {
    /**
     * A null error reports success (Unit); any other error reports a failure carrying it. A null
     * callback, from a sender that gave none, receives nothing.
     */
    @JvmStatic
    fun report(callback: ((Any?) -> Any?)?, error: Throwable?) {
        callback?.invoke(if (error == null) Result.success(Unit) else Result.failure<Unit>(error))
    }
}

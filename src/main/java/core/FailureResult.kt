package core

/**
 * A kotlin.Result as a one-argument callback receives it (boxed), opened for Java code, which
 * cannot read a Result itself: [value] is the success value, or a [Failure] holding the exception.
 */
class FailureResult(result: Any?) {
    @JvmField
    val value: Any? = (result as Result<*>).fold({ it }, { Failure(it) })

    companion object {
        /**
         * The exception a result value carries: that of a [Failure], or of the failure marker
         * kotlin.ResultKt.createFailure makes (Result.success keeps a raw value as it is, so
         * exceptionOrNull reads the marker); null for a success value.
         */
        @JvmStatic
        fun exceptionOrNull(value: Any?): Throwable? =
            if (value is Failure) value.exception else Result.success(value).exceptionOrNull()
    }
}

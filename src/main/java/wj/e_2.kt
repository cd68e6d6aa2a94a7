package wj

/** Wraps an error that no subscriber could take; the wrapped error is the cause. */
class e_2(cause: Throwable?) : IllegalStateException(cause)

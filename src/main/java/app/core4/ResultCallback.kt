package app.core4

/** Receives a result code, with a Throwable as data for failure codes. */
interface ResultCallback {
    fun onResult(code: Int, data: Any?)
}

package calls

/**
 * Work that produces a CallResult when called.
 */
interface CallableTask {
    fun call(): CallResult
}

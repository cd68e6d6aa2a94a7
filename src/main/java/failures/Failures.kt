package failures

/** Rethrows errors that must not be delivered as ordinary failures. */
object Failures {
    @JvmStatic
    fun throwIfFatal(error: Throwable) {
        when (error) {
            is VirtualMachineError -> throw error
            is ThreadDeath -> throw error
            is LinkageError -> throw error
        }
    }
}

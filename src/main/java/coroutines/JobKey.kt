package coroutines

/** Stand-in: the context key of a coroutine's job (kotlinx.coroutines' Job.Key), for k_2 kind 1. */
class JobKey private constructor() {
    companion object {
        @JvmField
        val INSTANCE = JobKey()
    }
}

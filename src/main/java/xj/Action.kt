package xj

/** A task with no argument and no result. */
fun interface Action {
    @Throws(Exception::class)
    fun run()
}

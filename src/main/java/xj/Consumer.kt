package xj

/** Takes one value. */
fun interface Consumer<T> {
    @Throws(Exception::class)
    fun accept(value: T)
}

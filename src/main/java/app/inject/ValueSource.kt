package app.inject

/** Gives a value when it is asked. */
interface ValueSource<T> {
    fun get(): T
}

package app.di

/** Gives an instance each time it is asked. */
interface InstanceFactory<T> {
    fun get(): T
}

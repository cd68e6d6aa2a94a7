package app.callbacks

/** A step run on the open event database, for example loading the next batch of events. */
interface DatabaseFunction<T, R> {
    fun call(input: T): R
}

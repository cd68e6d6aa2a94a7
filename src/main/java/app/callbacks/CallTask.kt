package app.callbacks

/**
 * A function run on a value, for example on the open database inside EventStore.inTransaction or
 * on a query cursor.
 */
interface CallTask {
    fun apply(o: Any?): Any?
}

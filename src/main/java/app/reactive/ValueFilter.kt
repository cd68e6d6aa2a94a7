package app.reactive

/** A test on one value (the merged factories of app.media4). */
interface ValueFilter {
    fun test(value: Any?): Boolean
}

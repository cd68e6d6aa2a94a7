package app.reactive

/** Takes one value (the merged factories of app.media4). */
interface ValueConsumer {
    fun accept(value: Any?)
}

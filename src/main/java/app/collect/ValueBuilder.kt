package app.collect

/** Collects the values stored under one name. */
interface ValueBuilder {
    fun add(value: Any?): ValueBuilder
}

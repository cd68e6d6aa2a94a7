package functions

/** A function of two arguments, the name the callers give Kotlin's Function2. */
typealias BiFunction = (Any?, Any?) -> Any?

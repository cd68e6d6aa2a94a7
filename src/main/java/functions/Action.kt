package functions

/** A function of no arguments, the name the callers give Kotlin's Function0. */
typealias Action = () -> Any?

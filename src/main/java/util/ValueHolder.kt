package util

/** A mutable slot for one value, shared between the code that sets it and the code that reads it. */
class ValueHolder(@JvmField @Volatile var value: Any? = null)

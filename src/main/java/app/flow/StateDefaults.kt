package app.flow

/** The value a state holder keeps in place of null. */
object StateDefaults {
    @JvmField
    val NULL_VALUE = Any()
}

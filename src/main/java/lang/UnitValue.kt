package lang

/** The value a function returns when it has nothing to give back: Kotlin's Unit, under the callers' name. */
class UnitValue private constructor() {
    companion object {
        @JvmField
        val INSTANCE: Unit = Unit
    }
}

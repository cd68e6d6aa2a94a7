package state

/** The value a Flutter API reply reads on exit once it has reported; it carries nothing (Unit). */
object ReplyStates {
    @JvmField
    val DEFAULT: Unit = Unit
}

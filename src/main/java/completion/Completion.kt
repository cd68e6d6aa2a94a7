package completion

/** The value a HostApiError reply reads on exit once it has reported; it carries nothing (Unit). */
object Completion {
    @JvmField
    val INSTANCE: Unit = Unit
}

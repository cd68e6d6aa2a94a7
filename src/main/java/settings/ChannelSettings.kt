package settings

/** The value a MessageError reply reads on exit once it has reported; it carries nothing (Unit). */
object ChannelSettings {
    @JvmField
    val DEFAULT_VALUE: Unit = Unit
}

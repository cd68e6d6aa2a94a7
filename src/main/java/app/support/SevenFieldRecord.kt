package app.support

/** Seven positional values; each user says what every slot holds. */
class SevenFieldRecord(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val fifth: Any?,
    @JvmField val sixth: Any?,
    @JvmField val seventh: Any?,
)

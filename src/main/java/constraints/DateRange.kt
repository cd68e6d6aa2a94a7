package constraints

/** Date bounds of a media filter, in milliseconds; ignore turns the bounds off. */
class DateRange(
    @JvmField val min: Long,
    @JvmField val max: Long,
    @JvmField val ignore: Boolean
)

package constraints

/** Lower and upper bound of a duration. */
class DurationConstraint(
    @JvmField val minimum: Double?,
    @JvmField val maximum: Double?
)

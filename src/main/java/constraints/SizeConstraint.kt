package constraints

/** Size bounds. */
class SizeConstraint(
    @JvmField val minWidth: Double,
    @JvmField val minHeight: Double,
    @JvmField val maxWidth: Double,
    @JvmField val maxHeight: Double
)

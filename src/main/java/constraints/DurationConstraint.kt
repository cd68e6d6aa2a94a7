package constraints

/** Lower and upper bound of a media duration; allowNullable also admits items without one. */
class DurationConstraint {
    @JvmField
    var min: Int = 0
    @JvmField
    var max: Int = 0
    @JvmField
    var allowNullable: Boolean = false
}

package constraints

/** Size bounds of a media filter; ignoreSize turns the bounds off. */
class SizeConstraint {
    @JvmField
    var minWidth: Int = 0
    @JvmField
    var maxWidth: Int = 0
    @JvmField
    var minHeight: Int = 0
    @JvmField
    var maxHeight: Int = 0
    @JvmField
    var ignoreSize: Boolean = false
}

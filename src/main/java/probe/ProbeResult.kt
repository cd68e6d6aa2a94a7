package probe

/**
 * What probing a source found: the primary and secondary versions (0 when absent) and the kind
 * chosen, -1 for the primary, 1 for the secondary and 0 for neither.
 */
class ProbeResult {
    @JvmField
    var primary: Int = 0

    @JvmField
    var secondary: Int = 0

    @JvmField
    var kind: Int = 0
}

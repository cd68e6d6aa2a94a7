/*
 * A snapshot of network availability, its type and an optional subtype.
 */
package qoe

data class QoeNetworkState(
    val type: NetworkType,
    val available: Boolean,
    val subtype: String? = null,
) {

    constructor(available: Boolean) : this(
        type = NetworkType.UNKNOWN,
        available = available,
    )
}

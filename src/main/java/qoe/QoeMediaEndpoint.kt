package qoe

/** The media server a call's stats point at; any field may be unknown. */
data class QoeMediaEndpoint(
    val host: String?,
    val ip: String?,
    val port: Int?,
    val transport: String?,
    val source: String?,
)

package qoe

/** The media server a call's stats point at; any field may be unknown. */
data class QoeMediaEndpoint(
    val host: String?,
    val ip: String?,
    val port: Int?,
    val transport: String?,
    val source: String?,
) {
    /**
     * The known fields under the stats keys they are read from (see QoeRuntime2.routeHint);
     * unknown fields are left out.
     */
    fun toMap(): Map<String, Any?> {
        val fields = LinkedHashMap<String, Any?>()
        host?.let { fields["routeNodeHost"] = it }
        ip?.let { fields["mediaRemoteIp"] = it }
        port?.let { fields["mediaRemotePort"] = it }
        transport?.let { fields["mediaTransport"] = it }
        source?.let { fields["endpointSource"] = it }
        return fields
    }
}

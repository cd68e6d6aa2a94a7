package qoe

/** One record for the outbox and disk queue. */
data class QoeRecord(
    @JvmField
    val type: ReportType,
    val sessionId: String,
    val seq: Int,
    val ts: Long,
    val sessionType: SessionType,
    val eventType: String?,
    val fields: Map<String, Any?>,
    /** When true, this record triggers an immediate flush. */
    val immediateTrigger: Boolean,
) {
    /**
     * A null eventType never counts as an error; the match on "ERROR" ignores case.
     */
    val isErrorEvent: Boolean get() = type == ReportType.EVENT && eventType.equals("ERROR", ignoreCase = true)

    companion object {
        /** Base keys of a record. */
        @JvmField
        val BASE_FIELD_KEYS: Set<String> = setOf(
            "type", "recordId", "sessionId", "seq", "ts", "sessionType", "recordScope", "eventType",
        )

        /** Identifier-only keys. */
        @JvmField
        val IDENTIFIER_KEYS: Set<String> = setOf("userId", "peerUserId", "roomId")
    }
}

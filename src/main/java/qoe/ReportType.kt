package qoe

/** Kind of a QoE record; its name is the record's wire "type". */
enum class ReportType {
    SESSION_START,
    EVENT,
    PERIOD_REPORT,
    SESSION_END,
}

/** [ReportType] as the runtime names a record's type. */
typealias QoeEventType = ReportType

package qoe

/** Quality band of a metric or window; a higher ordinal is worse. */
enum class Quality2 {
    GOOD,
    FAIR,
    POOR,
    BAD,
}

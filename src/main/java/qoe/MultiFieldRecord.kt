package qoe

/** How call samples are reported: full per-peer samples, or the window summary only. */
enum class MultiFieldRecord {
    FULL,
    SUMMARY_ONLY,
}

package qoe

/** Unit of a quality reason's measured value and threshold. */
enum class MetricUnit {
    MS,
    PERCENT,
}

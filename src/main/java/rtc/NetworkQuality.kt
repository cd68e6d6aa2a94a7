package rtc

/**
 * Network quality grades, worst last; [level] orders them (UNKNOWN has level 0, a higher level is
 * a worse grade).
 */
enum class NetworkQuality(val level: Int) {
    UNKNOWN(0),
    EXCELLENT(1),
    GOOD(2),
    POOR(3),
    BAD(4),
    VERY_BAD(5),
}

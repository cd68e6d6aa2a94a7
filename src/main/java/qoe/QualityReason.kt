package qoe

/**
 * Why a quality band was given. priority breaks ties between results of the same band: the higher
 * one is reported.
 */
enum class QualityReason(val priority: Int) {
    OK(0),
    NO_MEDIA_EXPECTED(1),
    INSUFFICIENT_METRICS(2),
    MEDIA_STALLED(3),
    RTT(4),
    UPLINK_LOSS(5),
    DOWNLINK_LOSS(6),
    BUFFERING(7),
    AUDIO_FREEZE(8),
    VIDEO_FREEZE(9),
    FIRST_FRAME(10),
    PLAY_START_FAILURE(11),
}

package app.channel2

/**
 * What CameraX does when the preferred resolution is not available, as sent from Dart; code is
 * the Pigeon index.
 */
enum class ResolutionFallback(val code: Int) {
    CLOSEST_HIGHER(0),
    CLOSEST_LOWER(1),
    NONE(2),
    CLOSEST_HIGHER_THEN_LOWER(3),
}

package app.channel2

/**
 * Where a slot component sits: codes 0-8 inside its parent (centre, then the 3x3 grid from top
 * left to bottom right), 9-12 beside another component; code is the Pigeon index.
 */
enum class LayerKind(val code: Int) {
    CENTER(0),
    TOP_LEFT(1),
    TOP(2),
    TOP_RIGHT(3),
    LEFT(4),
    RIGHT(5),
    BOTTOM_LEFT(6),
    BOTTOM(7),
    BOTTOM_RIGHT(8),
    ABOVE(9),
    BELOW(10),
    LEFT_OF(11),
    RIGHT_OF(12),
}

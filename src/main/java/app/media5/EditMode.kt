package app.media5

/**
 * Editing mode of the picture editor. PictureEditActivity.applyMode lays out its panels by the
 * ordinal: NONE hides them, MOSAIC resets the pen colour, DOODLE shows the colours, OUTSIDE_MOSAIC
 * the mosaic panel and CLIP the clip bar, so keep this order.
 */
enum class EditMode {
    NONE,
    MOSAIC,
    DOODLE,
    OUTSIDE_MOSAIC,
    CLIP,
}

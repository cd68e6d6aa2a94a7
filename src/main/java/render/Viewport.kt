package render

/** A GL viewport rectangle in pixels. */
data class Viewport(val x: Int, val y: Int, val width: Int, val height: Int)

package app.call.webrtc

/** The cache state before the first read. */
object LayerKind {
    @JvmField
    val EMPTY = QoeSettings(-1)
}
